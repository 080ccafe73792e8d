package com.syvilix.buzzassistant.ui

import com.syvilix.buzzassistant.zhEn

/**
 * Appearance:
 *   SYSTEM — follow the phone.
 *   LIGHT  — always light.  DARK — always dark.
 *   BLACK  — pure-black dark.
 */
enum class Appearance(private val zh: String, private val en: String) {
  /**
   * The label is chosen through zhEn from the Chinese and English names; declaration order sets
   * ordinal values.
   */
  SYSTEM("跟随手机", "Follow phone"), LIGHT("浅色", "Light"), DARK("深色", "Dark"), BLACK("纯黑", "Pure black");
  val label: String get() = zhEn(zh, en)
}
