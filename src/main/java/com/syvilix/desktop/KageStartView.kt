/*
 * Renders the first-open KAGE page and picks one of three forms from its remembered state: the
 * set-account form once a join has succeeded, otherwise the sign-in form or the join form,
 * depending on signIn. Every network or storage action goes through run, which does the work on
 * Dispatchers.IO, locks the buttons through busy and turns failures into the shared error line.
 * enter turns a failed key save into a KageApi.Problem, so that case shows up as an error like any
 * server problem. The account and password fields are shared between the sign-in and set-account
 * forms, and switching forms does not clear them.
 */
package com.syvilix.desktop

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.LocalContentColor
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.CompositionLocalProvider
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.syvilix.buzzassistant.Company
import com.syvilix.buzzassistant.ErrorLog
import com.syvilix.buzzassistant.KageApi
import com.syvilix.buzzassistant.KageInvite
import com.syvilix.buzzassistant.KageLogin
import com.syvilix.buzzassistant.KageStart
import com.syvilix.buzzassistant.zhEn
import com.syvilix.buzzassistant.ui.LocalUiStyle
import com.syvilix.buzzassistant.ui.StyleBackdrop
import com.syvilix.buzzassistant.ui.glassPane

import java.awt.Toolkit
import java.awt.datatransfer.DataFlavor

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * 首次打开 KAGE 的入场页:
 *
 *  - **加入** KAGE:粘邀请链接 → 加入公司 → 设账号密码(或以后再说)→ 进公司
 *  - **登入** KAGE:打 `公司.kage 账号` + 密码 → 进公司
 */
@Composable
fun KageStartView(
    app: DesktopApp,
    /** 剪贴板文本源 —— 首屏有邀请链接就预填;null = 不读剪贴板。 */
    clipboard: (() -> String)? = { Toolkit.getDefaultToolkit().systemClipboard.getData(DataFlavor.stringFlavor) as String },
) {
    // Remembered so one KageStart instance lives across recompositions; the Joined value it
    // returns from join is later handed back to its setAccount and setName.
    val start = remember { app.kageStart() }
    val scope = rememberCoroutineScope()

    // Only consulted while joined is null; the joined branch takes precedence through the ?: chain
    // below.
    var signIn by remember { mutableStateOf(false) }
    // 加入后设账号;密码两次一致才放行
    var joined by remember { mutableStateOf<KageStart.Joined?>(null) }
    // 每次异步操作期间锁表单 + 转圈;错误显示在界面上
    var busy by remember { mutableStateOf(false) }
    var error by remember { mutableStateOf<String?>(null) }
    var link by remember { mutableStateOf("") }     // 邀请链接 / 裸码
    var employeeName by remember { mutableStateOf("") } // 我在群里的名字
    // The set-account form trims and lowercases this value, but the sign-in form only trims it.
    var account by remember { mutableStateOf("") }  // 公司.kage 账号
    var password by remember { mutableStateOf("") }
    var confirmPassword by remember { mutableStateOf("") }
    // 被移出公司后的提示 —— prefs 里记着是哪家;成功加入或点掉提示就清除
    var removedFrom by remember { mutableStateOf(app.prefs.string("kage_removed_from")) }

    // 首屏有邀请链接 → 预填。后台线程读剪贴板;读不到 = 普通首开。
    LaunchedEffect(Unit) {
        // Any exception from reading the clipboard (no text content, clipboard unavailable)
        // becomes null, as does a null clipboard lambda, so both behave as an ordinary first open.
        val text = withContext(Dispatchers.IO) { runCatching { clipboard?.invoke() }.getOrNull() }
        // LaunchedEffect(Unit) runs once per entry into composition, so the prefill uses
        // removedFrom as it stood then. link is overwritten only when clipboardLink returns a
        // non-null value.
        start.clipboardLink(text ?: return@LaunchedEffect, removedFrom != null)?.let { link = it }
    }

    // 后台线程跑 work,回来只写状态;失败记崩溃日志并显示出来
    fun run(work: () -> Unit) {
        // Set before launching so that buttons gated on !busy turn off at the next recomposition
        // and a stale error disappears.
        busy = true
        error = null
        scope.launch {
            try {
                // The work lambda blocks an IO thread; Compose state is touched only by the
                // assignments around it and by whatever the lambda itself writes.
                withContext(Dispatchers.IO) { work() }
            } catch (e: KageApi.Problem) {
                // Problem is caught before the generic Exception, so its message is shown as-is
                // and is not written to the error log.
                error = e.message
            } catch (e: Exception) {
                ErrorLog.write("KAGE first open", e)
                error = zhEn("出错了：${e.message}", "Something went wrong: ${e.message}")
            } finally {
                // busy is reset on success, failure or cancellation of the composition scope,
                // which keeps the form from staying locked.
                busy = false
            }
        }
    }

    // 钥匙存不进加密区 → 报错,不进公司
    fun enter(company: Company) {
        // kageEnter returns a nullable result; null and false are both treated as failure.
        val entered = app.kageEnter(company)
        // The throw only works inside run's work, where it lands in the Problem catch and keeps
        // the user on this page with the message.
        if (entered != true) throw KageApi.Problem(
            zhEn("钥匙存不进 Windows 加密区，请再试一次", "Couldn't save the key in Windows secure storage, please try again")
        )
    }

    // Gives every Text without an explicit color the onBackground color, matching the background
    // painted below.
    CompositionLocalProvider(LocalContentColor provides MaterialTheme.colorScheme.onBackground) {
        Box(
            modifier = Modifier.fillMaxSize().background(MaterialTheme.colorScheme.background),
            contentAlignment = Alignment.Center,
        ) {
            // 玻璃风格时画背景
            val ui = LocalUiStyle.current
            // Drawn before the Column inside the Box, so the form panel sits above the backdrop.
            if (ui.glass) StyleBackdrop(ui)
            val glassPad = if (ui.glass) Modifier.padding(vertical = 24.dp) else Modifier
            // Width is capped at 480dp. The scroll modifier comes before the inner 28dp padding,
            // so the padding scrolls with the content.
            Column(
                modifier = Modifier.widthIn(max = 480.dp).then(glassPad).glassPane(28.dp)
                    .verticalScroll(rememberScrollState()).padding(28.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
                horizontalAlignment = Alignment.Start,
            ) {
                // 品牌 logo
                Image(
                    painter = painterResource(Brand.logo),
                    contentDescription = Brand.name,
                    modifier = if (Brand.kage) {
                        // A Brand.kage build shows a 120dp-tall logo with rounded corners; other
                        // brands get a 64dp square.
                        Modifier.height(120.dp).clip(RoundedCornerShape(12.dp))
                    } else Modifier.size(64.dp),
                )

                // 被移出公司的提示
                removedFrom?.let { company ->
                    Text(KageStart.removedText(company), color = MaterialTheme.colorScheme.error, fontSize = 15.sp)
                    // Clears both the stored pref and the local state, so the notice neither stays
                    // now nor comes back on the next launch.
                    TextButton(onClick = { app.prefs.put("kage_removed_from", null); removedFrom = null }) { Text(zhEn("知道了", "OK")) }
                }

                // ── 加入后设账号:设一次专属密码 ─
                joined?.let { j ->
                    Text(zhEn("设你的帐号密码", "Set your account and password"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    // Confirms the join with the company name and the invite host taken from the
                    // Joined result.
                    Text(
                        zhEn("已加入 ${j.company.name}（${j.invite.host}）", "Joined ${j.company.name} (${j.invite.host})"),
                        fontSize = 14.sp,
                    )
                    // Input is cut to KageStart.MAX_NAME characters on every change, so an
                    // overlong paste is truncated rather than rejected.
                    OutlinedTextField(
                        value = employeeName, onValueChange = { employeeName = it.take(KageStart.MAX_NAME) }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(zhEn("姓名", "Name")) }, placeholder = { Text(zhEn("群里怎么叫你", "How you're called in the group")) }, singleLine = true,
                    )
                    // Normalised on each keystroke, for example " Acme.Kage" becomes "acme.kage".
                    // The supporting text re-checks availability against the joined company on
                    // every recomposition.
                    OutlinedTextField(
                        value = account, onValueChange = { account = it.trim().lowercase() }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(zhEn("你的账号（公司.kage）", "Your account (company.kage)")) }, singleLine = true,
                        supportingText = { Text(KageLogin.accountAvailability(j.company, account).zhEn()) },
                    )
                    PasswordField(password, { password = it }, zhEn("密码", "Password"))
                    // A null result means the password passes and shows the check-mark hint;
                    // otherwise the problem text is shown with a leading dot.
                    val pwProblem = KageLogin.passwordProblem(password)
                    Text(pwProblem?.let { "· $it" } ?: zhEn("✓ 12 个字以上", "✓ 12 characters or more"), fontSize = 12.sp)
                    PasswordField(confirmPassword, { confirmPassword = it }, zhEn("再打一次密码", "Type the password again"))
                    Text(zhEn("🔑 密码只有你知道，公司和 KAGE 都看不到。忘了密码 → 请老板在「成员」帮你重新发邀请链接。", "🔑 Only you know your password; neither your company nor KAGE can see it. Forgot it? Ask the owner to send you a new invite link from “Members”."), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // The enabled rule checks the first password only. The match with the
                    // confirmation is checked on click.
                    Button(
                        onClick = {
                            if (password != confirmPassword) {
                                // Set directly, without run, so busy is untouched and nothing is
                                // sent.
                                error = zhEn("两次密码不一样", "The passwords don't match")
                            } else run {
                                // Order matters here. If setAccount throws, the name and the entry
                                // are skipped. A naming failure is swallowed by nameQuietly, and
                                // enter runs last, so its key-storage failure is the final
                                // possible error.
                                start.setAccount(j, account, password)
                                nameQuietly(start, j, employeeName)
                                enter(j.company)
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && account.isNotEmpty() && KageLogin.passwordProblem(password) == null,
                    ) { Text(zhEn("进入 ${j.company.name}", "Enter ${j.company.name}")) }
                    // 跳过设密码,直接进公司
                    TextButton(
                        onClick = { run { nameQuietly(start, j, employeeName); enter(j.company) } }, enabled = !busy,
                    ) { Text(zhEn("以后再说", "Later")) }
                } ?: if (signIn) {
                    // ── 登入 KAGE:打 公司.kage 账号 + 密码 ────────────────────
                    Text(zhEn("登入 KAGE", "Sign in to KAGE"), style = MaterialTheme.typography.headlineSmall, fontWeight = FontWeight.Bold)
                    Text(
                        zhEn("换了手机或电脑：打帐号密码就回到公司", "New phone or PC? Sign in with your account and password to get back to your company"),
                        fontSize = 14.sp,
                    )
                    // Only trimmed, unlike the set-account field, so the raw case reaches
                    // KageLogin.parse and signIn.
                    OutlinedTextField(
                        value = account, onValueChange = { account = it.trim() }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(zhEn("你的账号（公司.kage）", "Your account (company.kage)")) },
                        placeholder = { Text(zhEn("例：acme.kage", "e.g. acme.kage")) }, singleLine = true,
                    )
                    PasswordField(password, { password = it }, zhEn("密码", "Password"))
                    // Enabled only when KageLogin.parse accepts the account and a password is
                    // typed. The Company returned by signIn goes straight to enter, and both
                    // calls' failures appear through run.
                    Button(
                        onClick = {
                            run { enter(start.signIn(account, password)) }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && KageLogin.parse(account) != null && password.isNotEmpty(),
                    ) { Text(zhEn("登入", "Log in")) }
                    // Shown only while the account parses, so the user sees which host will be
                    // contacted before logging in.
                    KageLogin.parse(account)?.let { Text(zhEn("会连到 ${it.host}", "Will connect to ${it.host}"), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp) }
                    Text(zhEn("忘了密码？请老板在「设定 → 成员」重新发邀请链接给你。", "Forgot your password? Ask the owner to send you a new invite link from “Settings → Members”."), color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp)
                    // Switching forms clears the error but keeps any typed account and password.
                    TextButton(onClick = { signIn = false; error = null }) { Text(zhEn("没有账号？加入 KAGE", "No account? Join KAGE")) }
                } else {
                    // ── 加入 KAGE:粘邀请链接 → 加入公司 ──
                    Text("KAGE", style = MaterialTheme.typography.headlineMedium, fontWeight = FontWeight.Bold)
                    Text(zhEn("你的公司 AI 团队 · 手机和电脑一样用", "Your company's AI team · works the same on phone and PC"), fontSize = 14.sp)
                    // The link is kept exactly as typed or prefilled; parsing and validation
                    // happen in KageInvite below.
                    OutlinedTextField(
                        value = link, onValueChange = { link = it }, modifier = Modifier.fillMaxWidth(),
                        label = { Text(zhEn("邀请链接 / 邀请码", "Invite link / code")) },
                    )
                    // The server and expiry lines appear only while KageInvite.parse returns an
                    // invite.
                    KageInvite.parse(link)?.let { invite ->
                        Text(zhEn("🔒 服务器：${invite.host}（公司自己的，资料不放别人那里）", "🔒 Server: ${invite.host} (your company's own; your data isn't kept anywhere else)"), fontSize = 13.sp)
                        Text(zhEn("⏳ 链接 7 天内有效，只能用一次", "⏳ The link works for 7 days and only once"), fontSize = 13.sp)
                    }
                    // The validation message is evaluated separately from parse and shown whenever
                    // problem returns text.
                    KageInvite.problem(link)?.let { Text(it, color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
                    Button(
                        onClick = {
                            run {
                                // A non-null joined switches the page to the set-account branch at
                                // the next recomposition. If join throws, the removed-from notice
                                // and pref are left as they were.
                                joined = start.join(link)
                                app.prefs.put("kage_removed_from", null)
                                removedFrom = null
                            }
                        },
                        modifier = Modifier.fillMaxWidth(),
                        enabled = !busy && KageInvite.parse(link) != null,
                    ) { Text(zhEn("进入 KAGE", "Enter KAGE")) }
                    TextButton(
                        onClick = { signIn = true; error = null }
                    ) { Text(zhEn("已有账号？登入", "Already have an account? Log in")) }
                    Text(
                        zhEn("没有邀请链接？请公司老板在 KAGE「设定 → 成员 → 邀请成员」用 WhatsApp 发给你。", "No invite link? Ask your company's owner to send you one on WhatsApp from KAGE “Settings → Members → Invite member”."),
                        color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 12.sp,
                    )
                }

                // The spinner and error line sit below whichever form is active, so all three
                // forms share them.
                if (busy) CircularProgressIndicator(modifier = Modifier.align(Alignment.CenterHorizontally))
                error?.let { Text("❌ $it", color = MaterialTheme.colorScheme.error, fontSize = 13.sp) }
            }
        }
    }
}

// 设群里的名字;失败只记日志,不挡进公司
private fun nameQuietly(start: KageStart, joined: KageStart.Joined, name: String) = runCatching {
    // Errors are logged under their own tag and kept in the returned Result instead of being
    // rethrown, so run never sees a naming failure and entry continues.
    start.setName(joined, name)
}.onFailure { ErrorLog.write("KAGE name", it) }

/**
 * A single-line field with masked input, shared by the password and confirmation inputs so they
 * look and behave the same.
 */
@Composable
private fun PasswordField(value: String, onChange: (String) -> Unit, label: String) {
    OutlinedTextField(
        value = value, onValueChange = onChange, modifier = Modifier.fillMaxWidth(),
        label = { Text(label) }, visualTransformation = PasswordVisualTransformation(), singleLine = true,
    )
}
