/*
 * Declares Lie, a closed set of three constants: NONE, BED and UP.
 */
package com.syvilix.buzzassistant.ui

enum class Lie { NONE, BED, UP }
