// Stand-in for the vendor's shared types (not served by any registry): a piece of evidence exchanged between
// the core and the server, a kind and its JSON content.
package com.torroren.commons.dtos

class PieceOfIntelligence(val kind: String, val contentJson: String) {
    override fun toString(): String = "PieceOfIntelligence($kind, $contentJson)"
}
