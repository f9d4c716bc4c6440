// Stand-in for the vendor's scanning core (not served by any registry): a frame's size and the region to scan,
// normalised to the frame (0..1).
package com.torroren.avcore.dtos

class Viewport(
    val width: Int,
    val height: Int,
    val x: Float,
    val y: Float,
    val roiWidth: Float,
    val roiHeight: Float
)
