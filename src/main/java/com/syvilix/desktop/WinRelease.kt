package com.syvilix.desktop

// Windows 发布信息：版本名、MSI 安装包、SHA-256 校验值与更新说明。
data class WinRelease(val versionName: String, val msi: String, val sha256: String, val notes: String)
