package com.syvilix.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.widthIn
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.PairingSession
import com.syvilix.buzzassistant.PairingState
import com.syvilix.buzzassistant.PairingUri
import com.syvilix.buzzassistant.zhEn

import kotlinx.coroutines.launch

/**
 * Starts pairing with the phone whose QR code was [found] (screens, clipboard or a file): the
 * session compares a code with the phone and then hands over the identity, which goes into the
 * vault and signs this app in.
 */
internal fun pairingViewBegin(
    app: DesktopApp, errorState: MutableState<String?>, sessionState: MutableState<PairingSession?>, found: String?,
) {
    if (found == null) {
        errorState.value = zhEn("没找到配对二维码：先在手机上打开「发送到电脑」的二维码", "No pairing QR code found: open the “Send to computer” QR code on the phone first")
        return
    }
    val uri = try {
        PairingUri.parse(found)
    } catch (e: IllegalArgumentException) {
        errorState.value = e.message
        return
    }
    errorState.value = null
    sessionState.value?.let { if (it.state.value !is PairingState.Done) it.deny() }
    val session = PairingSession(uri, app.http, onIdentity = { priv ->
        try {
            Vault(dataDir).store(priv)
            app.paired(priv.copyOf())
        } catch (e: Throwable) {
            ErrorLog.write("pairing: key not stored", e)
            errorState.value = zhEn("钥匙存不进来：${e.message}", "Couldn't store the key: ${e.message}")
        }
    })
    sessionState.value = session
    session.start()
}

/** The first-run page of the Lucas edition: pair this computer with the phone by its QR code. */
@Composable
fun PairingView(app: DesktopApp, hideWindow: (Boolean) -> Unit) {
    val scheme = MaterialTheme.colorScheme
    val scope = rememberCoroutineScope()
    val error = remember { mutableStateOf<String?>(null) }
    val session = remember { mutableStateOf<PairingSession?>(null) }
    DisposableEffect(session.value) {
        val s = session.value
        if (s != null) PairingSessionDisposer(s) else onDispose {}
    }
    val state = session.value?.state?.collectAsState()?.value
    // Whether the user here has pressed "They match" for this session; the phone confirms on its own.
    val pressed = remember(session.value) { mutableStateOf(false) }
    Box(Modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        Column(Modifier.widthIn(max = 460.dp), verticalArrangement = Arrangement.spacedBy(12.dp)) {
            Text(zhEn("连接手机", "Pair with your phone"), fontSize = 22.sp, fontWeight = FontWeight.Bold)
            Text(zhEn("在手机上打开「发送到电脑」的二维码，然后按「扫描屏幕」；或者复制二维码图片/链接后按「从剪贴板」。",
                "On the phone, open the “Send to computer” QR code, then press “Scan the screen”; or copy the QR picture or link and press “From clipboard”."),
                color = scheme.onSurfaceVariant, fontSize = 14.sp)
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button(onClick = { scope.launch { waitForPairing(hideWindow, app, error, session) } }) { Text(zhEn("扫描屏幕", "Scan the screen")) }
                OutlinedButton(onClick = { pairingViewBegin(app, error, session, runCatching { Qr.fromClipboard() }.getOrNull()) }) {
                    Text(zhEn("从剪贴板", "From clipboard"))
                }
                OutlinedButton(onClick = {
                    NativeFiles.pick(null, zhEn("选二维码图片", "Choose the QR picture"), NativeFiles.ALL, false) { files ->
                        pairingViewBegin(app, error, session, files.firstOrNull()?.let { runCatching { Qr.fromFile(it) }.getOrNull() })
                    }
                }) { Text(zhEn("从图片", "From a picture")) }
            }
            when (state) {
                PairingState.Connecting -> Text(zhEn("正在连接手机…", "Connecting to the phone…"))
                is PairingState.Compare -> {
                    Text(zhEn("确认手机上显示的是同一组数字：", "Check that the phone shows the same code:"))
                    Text(state.sas, fontSize = 28.sp, fontWeight = FontWeight.Bold, color = scheme.primary)
                    if (pressed.value) Text(zhEn("等手机确认…", "Waiting for the phone to confirm…"))
                    else Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                        Button(onClick = { pressed.value = true; session.value?.confirm() }) { Text(zhEn("一样", "They match")) }
                        OutlinedButton(onClick = { session.value?.deny() }) { Text(zhEn("不一样", "They differ")) }
                    }
                }
                PairingState.Done -> Text(zhEn("已连接 ✓", "Paired ✓"), color = scheme.primary)
                is PairingState.Failed -> Text(state.why, color = scheme.error)
                null -> {}
            }
            error.value?.let { Text(it, color = scheme.error) }
        }
    }
}
