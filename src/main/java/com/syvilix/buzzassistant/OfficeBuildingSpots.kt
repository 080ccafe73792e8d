package com.syvilix.buzzassistant

// Builds a list of points from flat x, y pairs.
internal fun pts(n: IntArray) = n.toList()
    .chunked(2)
    .map { p -> OfficeIso.Pt(p[0].toFloat(), p[1].toFloat()) }


// [x, y, w, h] rectangle.
internal fun r(x: Int, y: Int, w: Int, h: Int): FloatArray =
    floatArrayOf(x.toFloat(), y.toFloat(), w.toFloat(), h.toFloat())
