/*
 * Shows a full-screen lock screen over a brand gradient and asks for the PIN that app.lock checks.
 * Input is kept to digits only, at most 12. Pressing Enter or the Unlock button calls tryUnlock.
 * tryUnlock asks app.lock.unlock, clears the field, and calls app.markReadNow when the PIN is
 * right. A wrong PIN shows a message until the next edit. The forgot-PIN dialog signs out, clears
 * the PIN and ends the process.
 */
package com.syvilix.desktop

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.width
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.focus.FocusRequester
import androidx.compose.ui.focus.focusRequester
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.input.key.KeyEventType
import androidx.compose.ui.input.key.key
import androidx.compose.ui.input.key.onPreviewKeyEvent
import androidx.compose.ui.input.key.type
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.ui.brandGradient
import com.syvilix.buzzassistant.zhEn

/** PIN 本机锁屏。键入正确 PIN 即解锁；忘记 PIN 需重新登录。 */
@Composable
fun LockView(app: DesktopApp) {
    var pin by remember { mutableStateOf("") }
    var wrong by remember { mutableStateOf(false) }
    var showForgot by remember { mutableStateOf(false) }
    val focus = remember { FocusRequester() }

    // Runs once on first composition, so typing goes straight to the PIN field; runCatching
    // swallows a failure if the requester is not attached yet.
    LaunchedEffect(Unit) { runCatching { focus.requestFocus() } }

    // Clears the field after every attempt, so each retry starts empty and the Unlock button stays
    // disabled until a digit is typed again.
    fun tryUnlock() {
        wrong = !app.lock.unlock(pin)
        pin = ""
        if (!wrong) app.markReadNow()
    }

    Box(
        modifier = Modifier.fillMaxSize().background(brandGradient),
        contentAlignment = Alignment.Center,
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally, verticalArrangement = Arrangement.spacedBy(14.dp)) {
            Text("🔒", fontSize = 48.sp)
            Text(
                zhEn("${Brand.name} 已锁定", "${Brand.name} is locked"),
                color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.SemiBold,
            )
            // Only digits are kept, then the first 12: pasting "12a34" becomes "1234". Any edit
            // also clears the wrong flag, which hides the error message.
            OutlinedTextField(
                value = pin,
                onValueChange = { pin = it.filter { c -> c.isDigit() }.take(12); wrong = false },
                modifier = Modifier.width(240.dp).focusRequester(focus).onPreviewKeyEvent { e ->
                    if (e.type == KeyEventType.KeyDown && e.key == Key.Enter) { tryUnlock(); true } else false
                },
                label = { Text(zhEn("PIN 码", "PIN")) },
                singleLine = true,
                visualTransformation = PasswordVisualTransformation(),
            )
            if (wrong) Text(zhEn("PIN 不对，再试一次", "Wrong PIN, try again"), color = Color.White)
            // Enter in the field still calls tryUnlock when the field is empty; only this button
            // is disabled then.
            Button(onClick = { tryUnlock() }, enabled = pin.isNotEmpty()) { Text(zhEn("解锁", "Unlock")) }
            TextButton(onClick = { showForgot = true }) { Text(zhEn("忘记 PIN？", "Forgot PIN?")) }
        }
    }
    // The sign-out and PIN clear must come before exitProcess(0), because nothing after that call
    // runs.
    if (showForgot) {
        AlertDialog(
            onDismissRequest = { showForgot = false },
            title = { Text(zhEn("需要重新登录", "Re-login required")) },
            text = { Text(zhEn("为防他人重置 PIN，忘记后需用邮箱重新登录才能重置。", "To prevent others from resetting your PIN, sign in again with your email.")) },
            confirmButton = {
                TextButton(onClick = {
                    app.signOut(); app.lock.setPin(null)
                    kotlin.system.exitProcess(0)
                }) { Text(zhEn("重新登录（重设 PIN）", "Re-login (reset PIN)")) }
            },
            dismissButton = { TextButton(onClick = { showForgot = false }) { Text(zhEn("取消", "Cancel")) } },
        )
    }
}
