package ru.dalsanor.android.auth

import android.content.ClipboardManager
import android.content.Context
import android.content.DialogInterface
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.core.view.children
import androidx.core.view.isVisible
import androidx.core.widget.doAfterTextChanged
import androidx.navigation.NavController
import androidx.navigation.findNavController
import java.security.KeyStore
import java.time.Instant
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowToast
import ru.dalsanor.android.LocustAndroidApp
import ru.dalsanor.android.R
import ru.dalsanor.android.auth.LocustAuthException.Kind
import ru.dalsanor.android.standin.LocustApiStandIn
import ru.dalsanor.android.ui.MainActivity
import ru.dalsanor.android.util.ByteCountFormatter

/** Sign-in and account jobs through the real MainActivity, its navigation and the API stand-in. */
@RunWith(RobolectricTestRunner::class)
class AuthJourneysTest {
    private val email = "user@mail.ru"
    private val password = "secret-1"
    private lateinit var app: LocustAndroidApp
    private lateinit var activity: MainActivity
    private lateinit var nav: NavController
    private val client get() = app.authClient

    @Before
    fun setUp() {
        LocustApiStandIn.start()
        LocustApiStandIn.reset()
        app = RuntimeEnvironment.getApplication() as LocustAndroidApp
        Thread.currentThread().setUncaughtExceptionHandler { _, e -> throw e } // a coroutine's crash fails the test
    }

    @After
    fun tearDown() = Thread.currentThread().setUncaughtExceptionHandler(null)

    private fun idle() = shadowOf(Looper.getMainLooper()).idle()

    private fun awaitUntil(what: String, condition: () -> Boolean) {
        val end = System.currentTimeMillis() + 10_000
        while (true) {
            idle()
            if (condition()) return
            check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
            Thread.sleep(20)
        }
    }

    private fun open(destination: Int) {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        nav = activity.findNavController(R.id.nav_host)
        nav.navigate(destination)
        idle()
    }

    private fun <T : View> view(id: Int): T = activity.findViewById<T>(id)!!
    private fun text(id: Int) = activity.findViewById<TextView>(id)?.text?.toString().orEmpty()
    private fun type(id: Int, value: String) = view<EditText>(id).setText(value)
    private fun click(id: Int) = view<View>(id).performClick().also { idle() }
    private fun rows(id: Int) = view<ViewGroup>(id).children.toList()
    private fun rowText(row: View) = ((row as? ViewGroup)?.getChildAt(0) ?: row).let { (it as TextView).text.toString() }

    private fun edits(v: View): List<EditText> =
        if (v is EditText) listOf(v) else (v as? ViewGroup)?.children?.flatMap { edits(it) }?.toList().orEmpty()

    private fun dialogOk() {
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick()
        idle()
    }

    private fun answer(question: String) =
        Regex("""(\d+) \+ (\d+)""").find(question)!!.destructured.let { (a, b) -> (a.toInt() + b.toInt()).toString() }

    private fun kindOf(block: () -> Unit) = (runCatching(block).exceptionOrNull() as? LocustAuthException)?.kind

    private fun register(address: String = email): LoginResult {
        val (id, question) = client.getCaptcha()
        client.sendRegisterCode(address, id, answer(question))
        return client.confirmRegister(address, password, LocustApiStandIn.verificationCodeFromLog(address)!!)
    }

    /** Another sign-in of the account bound as a device named [name] (with this key). */
    private fun device(name: String): Pair<LoginResult, BindDeviceResult> =
        client.login(email, password).let { it to client.bindDevice(it.sessionToken, name) }

    /** Drops this key so the next bind is another device. */
    private fun newDeviceKey() =
        KeyStore.getInstance("AndroidKeyStore").apply { load(null) }.deleteEntry("ru.dalsanor.android.device.identity.v1")

    /** The app signed in as LoginFragment leaves it: device "Android" bound, session saved. */
    private fun signedIn(): PersistedUserSession {
        val (login, bind) = device("Android")
        return PersistedUserSession(
            login.sessionToken, login.expiresUtc, bind.deviceSessionToken, bind.deviceSessionExpiresUtc,
            email, login.userId, bind.registeredDeviceId,
        ).also(app.sessionStore::save)
    }

    @Test
    fun emailSignInSavesSessionAndShowsServerErrors() {
        register()
        open(R.id.accountFragment)
        click(R.id.loginButton)
        assertEquals(R.id.loginFragment, nav.currentDestination?.id)
        type(R.id.emailInput, email)
        type(R.id.passwordInput, password)
        synchronized(LocustApiStandIn) { // the API answers once the user has left
            click(R.id.emailLoginButton)
            nav.popBackStack()
        }
        awaitUntil("request ended") { ShadowLog.getLogsForTag("DalsaNor").any { it.msg.startsWith("AUTH_UI_FAIL") } }
        click(R.id.loginButton)
        type(R.id.emailInput, email)
        click(R.id.emailLoginButton)
        awaitUntil("empty password answer") { text(R.id.loginError) == "Заполните поле: password." }
        type(R.id.passwordInput, "wrong")
        click(R.id.emailLoginButton)
        awaitUntil("wrong password answer") { text(R.id.loginError) == "Неверный email или пароль." }
        assertNull(app.sessionStore.load())
        type(R.id.passwordInput, password)
        click(R.id.emailLoginButton)
        awaitUntil("back on account") { nav.currentDestination?.id == R.id.accountFragment }
        val saved = app.sessionStore.load()!!
        assertEquals(email, saved.email)
        val me = client.getMe(saved.sessionToken)
        assertEquals(saved.registeredDeviceId, me.registeredDeviceId)
        assertTrue(view<View>(R.id.signedInPanel).isVisible)
    }

    @Test
    fun connectionCodeSignIn() {
        val code = client.getConnectionCode(register().sessionToken)
        open(R.id.loginFragment)
        click(R.id.tabCode)
        type(R.id.codeInput, "0000-0000-0000-0000")
        click(R.id.codeLoginButton)
        awaitUntil("wrong code answer") { text(R.id.loginError) == "Неверный код подключения." }
        type(R.id.codeInput, code)
        click(R.id.codeLoginButton)
        awaitUntil("signed in") { app.sessionStore.load() != null }
        assertTrue(client.getMe(app.sessionStore.load()!!.sessionToken).isDeviceBound)
    }

    @Test
    fun registerWithCaptchaAndEmailCode() {
        register("taken@mail.ru")
        open(R.id.loginFragment)
        click(R.id.registerLink)
        awaitUntil("captcha and domains") { text(R.id.captchaQuestion).isNotEmpty() && text(R.id.registerDomains).isNotEmpty() }
        assertTrue(text(R.id.registerDomains).contains("mail.ru"))
        var questions = 0
        view<TextView>(R.id.captchaQuestion).doAfterTextChanged { questions++ }

        type(R.id.registerEmail, "taken@mail.ru")
        type(R.id.captchaAnswer, "100")
        click(R.id.sendCodeButton)
        awaitUntil("captcha answer and a fresh question") {
            text(R.id.registerError) == "Неверный ответ на проверочный вопрос." && questions == 1
        }
        type(R.id.captchaAnswer, answer(text(R.id.captchaQuestion)))
        click(R.id.sendCodeButton)
        awaitUntil("taken e-mail answer") { text(R.id.registerError) == "Аккаунт с этой почтой уже существует." && questions == 2 }

        type(R.id.registerEmail, "new@mail.ru")
        type(R.id.captchaAnswer, answer(text(R.id.captchaQuestion)))
        click(R.id.sendCodeButton)
        awaitUntil("code sent") { ShadowToast.getTextOfLatestToast() == "Код отправлен на new@mail.ru" }
        assertEquals("", text(R.id.registerError))
        type(R.id.registerPassword, "secret-2")
        type(R.id.verificationCode, LocustApiStandIn.verificationCodeFromLog("new@mail.ru")!!)
        click(R.id.registerConfirm)
        awaitUntil("signed in") { app.sessionStore.load() != null }
        val saved = app.sessionStore.load()!!
        assertEquals("new@mail.ru", saved.email)
        assertEquals(saved.registeredDeviceId, client.getMe(saved.sessionToken).registeredDeviceId)
        assertEquals(R.id.loginFragment, nav.currentDestination?.id)
    }

    @Test
    fun recoverySetsNewPassword() {
        register()
        open(R.id.loginFragment)
        click(R.id.recoveryLink)
        awaitUntil("captcha") { text(R.id.recoveryCaptchaQuestion).isNotEmpty() }
        type(R.id.recoveryEmail, email)
        type(R.id.recoveryCaptchaAnswer, answer(text(R.id.recoveryCaptchaQuestion)))
        click(R.id.recoverySendCode)
        awaitUntil("code sent") { ShadowToast.getTextOfLatestToast() == "Код отправлен на $email" }
        type(R.id.recoveryNewPassword, "new-secret")
        type(R.id.recoveryVerificationCode, "x")
        click(R.id.recoveryConfirm)
        awaitUntil("wrong code answer") { text(R.id.recoveryError) == "Неверный код подтверждения." }
        type(R.id.recoveryVerificationCode, LocustApiStandIn.verificationCodeFromLog(email)!!)
        click(R.id.recoveryConfirm)
        awaitUntil("back on login") { nav.currentDestination?.id == R.id.loginFragment }
        assertEquals(email, client.login(email, "new-secret").email)
        assertEquals(Kind.InvalidCredentials, kindOf { client.login(email, password) })
    }

    @Test
    fun accountShowsPlanDevicesTrafficHistoryAndCode() {
        register()
        val code = client.getConnectionCode(signedIn().sessionToken)
        LocustApiStandIn.markPaid(email, Instant.parse("2030-01-15T12:00:00Z"))
        LocustApiStandIn.addTraffic(email, 2048, 5L * 1024 * 1024)
        synchronized(LocustApiStandIn) { // the API answers once the user has left
            open(R.id.accountFragment)
            nav.popBackStack()
        }
        repeat(40) { idle(); Thread.sleep(25) }
        nav.navigate(R.id.accountFragment)
        awaitUntil("account details") { rows(R.id.activityContainer).isNotEmpty() }
        assertEquals("Тариф: premium", text(R.id.subscriptionPlan))
        assertEquals("Статус: Active", text(R.id.subscriptionStatus))
        assertTrue(text(R.id.subscriptionExpires), text(R.id.subscriptionExpires).matches(Regex("Подписка: Premium · до 1[56] .+ 2030")))
        assertEquals("Устройства: 1 / 5", text(R.id.devicesText))
        assertEquals("Активные VPN: 0 / 3", text(R.id.activeVpnText))
        val traffic = listOf(5L * 1024 * 1024, 2048L, 5L * 1024 * 1024 + 2048).map(ByteCountFormatter::formatRussian)
        assertEquals("↓ ${traffic[0]}  ↑ ${traffic[1]}\nВсего: ${traffic[2]}", text(R.id.trafficText))
        assertEquals(listOf("Android · это устройство"), rows(R.id.devicesContainer).map(::rowText))
        assertEquals(listOf("Android", "password"), rowText(rows(R.id.activityContainer).first()).split(" · ").drop(1))

        assertEquals("•".repeat(code.length), text(R.id.connectionCodeValue))
        click(R.id.connectionCodeReveal)
        assertEquals(code, text(R.id.connectionCodeValue))
        click(R.id.connectionCodeCopy)
        val clipboard = app.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
        assertEquals(code, clipboard.primaryClip!!.getItemAt(0).text.toString())
    }

    @Test
    fun regenerateCodeReplacesTheOldOne() {
        register()
        val old = client.getConnectionCode(signedIn().sessionToken)
        open(R.id.accountFragment)
        awaitUntil("code loaded") { text(R.id.connectionCodeValue).startsWith("•") }
        click(R.id.connectionCodeRegenerate)
        dialogOk()
        awaitUntil("new code shown") { text(R.id.connectionCodeValue).let { !it.startsWith("•") && it != old } }
        val fresh = text(R.id.connectionCodeValue)
        assertEquals(Kind.InvalidConnectionCode, kindOf { client.loginWithConnectionCode(old) })
        assertEquals(email, client.loginWithConnectionCode(fresh).email)
    }

    @Test
    fun revokeOneDeviceThenAllOthers() {
        register()
        val (tabletLogin, tablet) = device("Планшет")
        newDeviceKey()
        val (laptopLogin, _) = device("Ноутбук")
        newDeviceKey()
        val own = signedIn()
        open(R.id.accountFragment)
        awaitUntil("devices") { rows(R.id.devicesContainer).size == 3 }
        val current = rows(R.id.devicesContainer).single { rowText(it) == "Android · это устройство" } as ViewGroup
        assertEquals("the current device offers no revoke button", 2, current.childCount)

        val tabletRow = rows(R.id.devicesContainer).single { rowText(it) == "Планшет" } as ViewGroup
        tabletRow.getChildAt(2).performClick()
        dialogOk()
        awaitUntil("tablet removed") { rows(R.id.devicesContainer).none { rowText(it) == "Планшет" } }
        assertEquals(Kind.Unauthorized, kindOf { client.getMe(tabletLogin.sessionToken) })
        assertEquals(Kind.DeviceSessionInvalid, kindOf { client.reauthDeviceSession(tablet.deviceSessionToken!!) })

        click(R.id.revokeOthersButton)
        dialogOk()
        awaitUntil("laptop inactive") { rows(R.id.devicesContainer).any { rowText(it) == "Ноутбук · неактивно" } }
        assertEquals(Kind.Unauthorized, kindOf { client.getMe(laptopLogin.sessionToken) })
        assertEquals(email, client.getMe(own.sessionToken).email)
    }

    @Test
    fun changePasswordDialog() {
        register()
        signedIn()
        open(R.id.accountFragment)
        for ((current, expected) in listOf("wrong" to null, password to "Пароль изменён")) {
            click(R.id.changePasswordButton)
            val dialog = ShadowDialog.getLatestDialog() as AlertDialog
            val fields = edits(dialog.window!!.decorView)
            fields[0].setText(current)
            fields[1].setText("new-secret")
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick()
            if (expected == null) {
                awaitUntil("wrong current password") { text(R.id.accountError) == "Неверный email или пароль." }
            } else {
                awaitUntil("changed") { ShadowToast.getTextOfLatestToast() == expected }
            }
        }
        assertEquals(email, client.login(email, "new-secret").email)
        assertEquals(Kind.InvalidCredentials, kindOf { client.login(email, password) })
    }

    @Test
    fun logoutClearsSessionAndRevokesToken() {
        register()
        val own = signedIn()
        open(R.id.accountFragment)
        assertTrue(view<View>(R.id.signedInPanel).isVisible)
        click(R.id.logoutButton)
        assertNull(app.sessionStore.load())
        assertTrue(view<View>(R.id.signedOutPanel).isVisible)
        assertFalse(view<View>(R.id.signedInPanel).isVisible)
        awaitUntil("token rejected") { kindOf { client.getMe(own.sessionToken) } == Kind.Unauthorized }
    }

    @Test
    fun coordinatorRenewsSessionThroughDeviceSession() {
        register()
        val own = signedIn()
        val coordinator = AuthSessionCoordinator(app.authClient, app.sessionStore, app.deviceIdentity)
        app.sessionStore.save(own.copy(sessionExpiresUtc = Instant.now().minusSeconds(5)))
        val renewed = coordinator.ensureAccessSession()
        assertNotEquals(own.sessionToken, renewed.sessionToken)
        assertEquals(own.registeredDeviceId, client.getMe(renewed.sessionToken).registeredDeviceId)
        assertEquals(renewed, app.sessionStore.load())

        client.logout(renewed.sessionToken)
        assertNotEquals(renewed.sessionToken, coordinator.ensureAccessSession().sessionToken)

        app.sessionStore.save(own.copy(sessionExpiresUtc = Instant.now().minusSeconds(5), deviceSessionToken = null))
        assertEquals(Kind.DeviceSessionInvalid, kindOf { coordinator.ensureAccessSession() })
    }
}
