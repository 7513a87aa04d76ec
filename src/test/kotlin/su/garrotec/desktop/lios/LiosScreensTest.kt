/*
 * Drives the main window's app tab with Compose UI tests, clicking as a user would. The tests
 * cover installing from a picked file, opening and uninstalling, clicking in an app, answering its
 * request and detaching its view. They also continue and forget an interrupted app, and exercise
 * the store catalog with a tampered package. The rest cover update slots and history, safe mode,
 * report export and repair. Each test gets a fresh temporary root. Afterwards, sessions are
 * closed, the builtin source is restored and the store property is cleared. The packaged app is a
 * small WebAssembly module whose UI is one text and one button.
 */
package su.garrotec.desktop.lios

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.ComposeUiTest
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.runComposeUiTest
import java.io.File
import java.nio.file.Files
import kotlinx.coroutines.runBlocking
import org.json.JSONArray
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertTrue
import org.junit.jupiter.api.AfterEach
import org.junit.jupiter.api.BeforeEach
import org.junit.jupiter.api.Test
import su.garrotec.desktop.DeskDevices
import su.garrotec.desktop.FilePickRequest
import su.garrotec.desktop.LinkBoot
import su.garrotec.lios.Capability
import su.garrotec.lios.SessionType
import su.garrotec.lios.TestLapp
import su.garrotec.lios.store.StoreCatalog
import su.garrotec.lios.store.StoreEntry
import su.garrotec.lios.update.Slot
import su.garrotec.lios.update.SlotTable
import su.garrotec.lios.update.UpdateEvent
import su.garrotec.lios.update.UpdateHistory

/**
 * The LiOS jobs of the main window's LiOS tab (spec 7 §11, jobs 28–33), through the screens. Job 34,
 * the invite, belongs to the chat view and LiosDesktop's own test.
 */
@OptIn(ExperimentalTestApi::class)
class LiosScreensTest {
    private lateinit var dir: File
    /**
     * Saved when the test instance is created, so that job31's replacement can be undone in close.
     */
    private val builtin = LiosDesktop.builtinSource

    @BeforeEach
    fun root() {
        dir = Files.createTempDirectory("lios-screens").toFile()
        LiosDesktop.root = File(dir, "lios")
        DeskDevices.root = File(dir, "devices")
    }

    @AfterEach
    fun close() {
        LiosDesktop.closeAll()
        LiosDesktop.builtinSource = builtin
        System.clearProperty("garrotec.store.server")
    }

    private fun app() = LiosDesktop.apps().single()

    private fun installed(): DesktopApp {
        // Installs PKG as a non-builtin app with no grants and persistent data; app() needs it to
        // be the only installed app.
        LiosDesktop.install(PKG, builtin = false, granted = emptySet(), session = SessionType.PERSISTENT)
        return app()
    }

    private fun ComposeUiTest.running(session: DesktopSession) =
        waitUntil(timeoutMillis = 60_000) { session.state == DesktopSession.State.RUNNING && session.ui != null }

    private fun ComposeUiTest.tab() =
        mutableStateOf<FilePickRequest?>(null).also { pick -> setContent { LiosTab(pick) } }

    @Test
    fun job28InstallFromFileOpenAndUninstall() = runComposeUiTest {
        val file = File(dir, "hello.lapp").apply { writeBytes(PKG) }
        val pick = tab()
        onNodeWithText("Установить из файла…").performClick()
        // Completing the pick with the package opens the install dialog, which lists the requested
        // permissions.
        pick.value!!.onPicked(listOf(file))
        onNodeWithText("clipboard.write").performClick()
        onNodeWithText("Установить").performClick()
        // After the click on clipboard.write, only clipboard.read is granted, so that click takes
        // write out of the grant.
        assertEquals(setOf(Capability.CLIPBOARD_READ), app().granted)

        onNodeWithText("Открыть").performClick()
        val session = LiosDesktop.sessions.single()
        running(session)
        onNodeWithText("Здравствуй").assertExists()

        // Uninstalling from the tab also closes the running session.
        onNodeWithText("Удалить").performClick()
        assertEquals(emptyList<DesktopApp>(), LiosDesktop.apps())
        assertEquals(DesktopSession.State.CLOSED, session.state)
    }

    @Test
    fun job29SessionViewClickAskAndDetach() = runComposeUiTest {
        val session = LiosDesktop.launch(installed(), LaunchDispatch)!!
        tab()
        running(session)
        // A click makes on_event log "click" and request clipboard.read, which shows up as a
        // pending request.
        onNodeWithText("Жми").performClick()
        waitUntil(timeoutMillis = 30_000) { session.pending != null }
        onNodeWithText("Один раз").performClick()
        waitUntil(timeoutMillis = 30_000) { "cap" in session.log }
        // The filter checks that "click" is logged before "cap".
        assertEquals(listOf("click", "cap"), session.log.filter { it == "click" || it == "cap" })

        // Detaching takes the app's view out of the tab; attaching brings it back.
        onNodeWithText("Отдельным окном").performClick()
        assertEquals(listOf(session), DetachedWindows.sessions.toList())
        onNodeWithText("Жми").assertDoesNotExist()
        // What closing the detached window does.
        DetachedWindows.attach(session)
        onNodeWithText("Жми").assertExists()
    }

    @Test
    fun job30InterruptedContinueAndForget() = runComposeUiTest {
        val app = installed()
        val first = LiosDesktop.launch(app, LaunchDispatch)!!
        tab()
        running(first)
        onNodeWithText("Жми").performClick()
        // The click also saved the state "s1"; the test waits until that is stored as a
        // checkpoint.
        waitUntil(timeoutMillis = 30_000) { LiosDesktop.checkpointOf(app) != null }
        // Killing the cell leaves the app interrupted, which gives the tab its continue button.
        LiosDesktop.killCell(first, "проба")
        onNodeWithText("Продолжить").performClick()
        val second = LiosDesktop.sessions.single { it !== first }
        // The continued session's start finds the saved state and logs "s1".
        waitUntil(timeoutMillis = 60_000) { "s1" in second.log }

        LiosDesktop.killCell(second, "проба")
        onNodeWithText("Забыть").performClick()
        // Forgetting empties the interrupted list and removes the button; both are awaited.
        waitUntil(timeoutMillis = 10_000) { LiosDesktop.interrupted().isEmpty() }
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Забыть").fetchSemanticsNodes().isEmpty() }
    }

    @Test
    fun job31StoreCatalogInstallAndBadPackage() = runComposeUiTest {
        // Set only for this test; close clears it.
        System.setProperty("garrotec.store.server", "false")
        val entry = StoreEntry.of(PKG, "hello.lapp")
        // A one-entry catalog for PKG is signed with the test keys; builtinSource serves the
        // catalog and the package from the map.
        val catalog = StoreCatalog(sequence = 1, generatedAt = System.currentTimeMillis(), entries = listOf(entry))
        val files = mutableMapOf(
            "store/catalog.lsc" to StoreCatalog.sign(catalog, TestLapp.keys.private, TestLapp.keys.public),
            "store/hello.lapp" to PKG,
        )
        LiosDesktop.builtinSource = { files[it] }
        val ask = mutableStateOf<InstallAsk?>(null)
        val status = mutableStateOf("")
        setContent {
            LiosTab(mutableStateOf(null))
            ask.value?.let { PermissionDialog(it, status) { ask.value = null } }
        }
        onNodeWithText("Магазин").performClick()
        // The test key is not Garrotec's, so the catalog is refused and the screen says why.
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithText("Каталог подписан не Garrotec", substring = true).fetchSemanticsNodes().isNotEmpty()
        }

        // The entry's button, as the screen calls it: download, then the permission dialog.
        runBlocking {
            // After the download, installStoreEntry hands the app and its bytes to the first
            // callback, which the test turns into the permission dialog; clicking install there
            // finishes.
            installStoreEntry(entry, { a, bytes -> ask.value = InstallAsk(a, bytes, a.builtin) }, { status.value = it })
        }
        onNodeWithText("Установить").performClick()
        assertTrue(app().installed)

        // One byte in the middle of the served package changes while the entry keeps the original,
        // so the callback is never reached and the status reports the mismatch.
        files["store/hello.lapp"] = PKG.copyOf().also { it[it.size / 2] = (it[it.size / 2] + 1).toByte() }
        runBlocking { installStoreEntry(entry, { _, _ -> error("installed a bad package") }, { status.value = it }) }
        assertEquals("Пакет не сошёлся с каталогом", status.value)
    }

    @Test
    fun job32LinkUpdateSlotsAndHistory() = runComposeUiTest {
        // LinkBoot.slots takes its root from user.home when first used.
        val home = System.getProperty("user.home")
        System.setProperty("user.home", dir.path)
        // user.home points at the temporary directory only for this access, then it is restored.
        val root = try { LinkBoot.slots.root } finally { System.setProperty("user.home", home) }
        // Deleting both files gives the empty state whichever root the slots ended up with.
        File(root, "slots.json").delete()
        File(root, "history.json").delete()
        tab()
        onNodeWithText("Обновление Link").performClick()
        onNodeWithText("нет данных об обновлениях").assertExists()

        root.mkdirs()
        // Slot A holds version 3.1.0 on trial and is the boot slot; the history gets one boot
        // event.
        val entry = SlotTable.Entry("3.1.0", 1, "bin/run.sh", "0".repeat(64), SlotTable.State.TRIAL, 1, 0)
        File(root, "slots.json").writeText(SlotTable().with(Slot.A, entry).boot(Slot.A).toJson())
        File(root, "history.json").writeText(UpdateHistory().add(UpdateEvent(1, "boot", "3.1.0", "A")).toJson())
        // Leaving the view and coming back shows the new files.
        onNodeWithText("Приложения").performClick()
        onNodeWithText("Обновление Link").performClick()
        onNodeWithText("A (загрузка): 3.1.0 · на пробе · запусков 1").assertExists()
        onNodeWithText("boot 3.1.0 A", substring = true).assertExists()
        File(root, "slots.json").delete()
        File(root, "history.json").delete()
    }

    @Test
    fun job33SafeModeReportAndRepair() = runComposeUiTest {
        installed()
        tab()
        onNodeWithText("Диагностика").performClick()
        // Turning safe mode on makes the later open show the safe-mode refusal.
        onNodeWithText("Безопасный режим: только встроенные приложения, без сети").performClick()
        onNodeWithText("Приложения").performClick()
        onNodeWithText("Открыть").performClick()
        onNodeWithText("Безопасный режим: запускаются только встроенные приложения").assertExists()

        var status = ""
        runBlocking { exportReportWithMessage(File(dir, "r.json")) { status = it } }
        assertTrue(status.startsWith("Отчёт сохранён: r.json — "), status)
        // The exported report contains its format id.
        assertTrue(File(dir, "r.json").readText().contains("garrotec-lios-diagnostics/1"))

        // Truncating the package to 100 bytes makes the recheck offer a fix, which quarantines the
        // package.
        File(LiosDesktop.root, "packages/demo.hello.lapp").writeBytes(PKG.copyOf(100))
        onNodeWithText("Диагностика").performClick()
        onNodeWithText("Проверить снова").performClick()
        waitUntil(timeoutMillis = 10_000) { onAllNodesWithText("Исправить").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("Исправить").performClick()
        waitUntil(timeoutMillis = 10_000) {
            onAllNodesWithText("✓ карантин пакета demo.hello", substring = true).fetchSemanticsNodes().isNotEmpty()
        }
    }

    companion object {
        /** The app's UI: a text and a button. */
        private const val UI =
            """{"blocks":[{"type":"text","text":"Здравствуй"},{"type":"button","id":"b1","label":"Жми","value":"1"}]}"""

        /**
         * start: log the saved state if there is one, then the UI. on_event: log the kind and
         * save the state "s1"; a click (kind of 5 letters) also asks for clipboard.read.
         */
        private val WAT = """
            (module
              (import "garrotec" "log" (func %log (param i32 i32)))
              (import "garrotec" "ui" (func %ui (param i32 i32)))
              (import "garrotec" "state_put" (func %put (param i32 i32) (result i32)))
              (import "garrotec" "state_get" (func %get (param i32 i32) (result i32)))
              (import "garrotec" "request" (func %req (param i32 i32 i32 i32) (result i32)))
              (memory 1)
              (global %heap (mut i32) (i32.const 4096))
              (data (i32.const 0) "s1")
              (data (i32.const 16) "clipboard.read")
              (data (i32.const 128) "${UI.replace("\"", "\\\"")}")
              (func (export "alloc") (param i32) (result i32)
                (global.get %heap) (global.set %heap (i32.add (global.get %heap) (local.get 0))))
              (func (export "start") (local i32)
                (local.set 0 (call %get (i32.const 1024) (i32.const 64)))
                (if (i32.gt_s (local.get 0) (i32.const 0)) (then (call %log (i32.const 1024) (local.get 0))))
                (call %ui (i32.const 128) (i32.const ${UI.toByteArray().size})))
              (func (export "on_event") (param i32 i32 i32 i32 i32 i32)
                (call %log (local.get 0) (local.get 1))
                (drop (call %put (i32.const 0) (i32.const 2)))
                (if (i32.eq (local.get 1) (i32.const 5))
                  (then (drop (call %req (i32.const 16) (i32.const 14) (i32.const 0) (i32.const 0)))))))
        """

        /**
         * Built once. The manifest asks for clipboard read and write, and the module above is
         * added as app.wasm.
         */
        val PKG: ByteArray by lazy {
            val manifest = TestLapp.manifest()
                .put("permissions", JSONArray(listOf("clipboard.read", "clipboard.write")))
            TestLapp.build(manifest, extra = mapOf("app.wasm" to TestLapp.wasm(WAT)))
        }
    }
}
