/*
 * Identifies one person by pk and name; equality compares both fields.
 */
package com.syvilix.buzzassistant.ui

data class SpritePerson(val pk: String, val name: String)
