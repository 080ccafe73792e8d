package com.syvilix.desktop

/** The current wall-clock time in milliseconds, used as minuteNow's time source. */
private object MinuteNow : () -> Long {
    /**
     * Epoch milliseconds from the system clock, which can jump if reset.
     */
    override fun invoke(): Long = System.currentTimeMillis()
}
