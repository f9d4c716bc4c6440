// Stand-in for the vendor's scanning core (not served by any registry): how a posted frame's bytes are laid out.
package com.torroren.avcore.dtos

enum class FrameEncoding {
    NV21
}
