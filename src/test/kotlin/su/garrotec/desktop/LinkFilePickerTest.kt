/*
 * Drives the file picker composable end to end. It types a folder path, waits for the listing, and
 * checks that the dot file is hidden, that an empty add is refused, and that the photo filter and
 * a text query narrow the list. Picking then hands the files to the callback and clears the
 * request. The second test calls toggle and navigate directly with plain state holders. It pins
 * the selection cap, single-choice replacement, the closing flag that freezes both, and how
 * history, path and query change on navigation.
 */
package su.garrotec.desktop

import androidx.compose.runtime.mutableStateListOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.input.key.Key
import androidx.compose.ui.test.ExperimentalTestApi
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performKeyInput
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.pressKey
import androidx.compose.ui.test.runComposeUiTest
import org.junit.jupiter.api.Assertions.assertEquals
import org.junit.jupiter.api.Assertions.assertNull
import org.junit.jupiter.api.Test
import org.junit.jupiter.api.io.TempDir
import java.io.File

@OptIn(ExperimentalTestApi::class)
class LinkFilePickerTest {
    @Test
    fun pickerListsFiltersValidatesAndPicks(@TempDir dir: File) = runComposeUiTest {
        // The dot-named file must stay out of the default listing but come back when list is
        // called with hidden = true.
        listOf("a.txt", "b.png", ".h").forEach { File(dir, it).writeText(it) }
        var picked: List<File>? = null
        val pick = mutableStateOf<FilePickRequest?>(FilePickRequest("Файлы") { picked = it })
        setContent { LinkFilePicker(pick) }
        val fields = onAllNodes(hasSetTextAction())
        // The first text field is the path. Enter loads the folder asynchronously, which is why
        // the test waits for b.png to appear.
        fields[0].performTextReplacement(dir.path)
        fields[0].performKeyInput { pressKey(Key.Enter) }
        waitUntil(timeoutMillis = 5_000) { onAllNodesWithText("b.png").fetchSemanticsNodes().isNotEmpty() }
        onNodeWithText("a.txt").assertExists()
        onNodeWithText(".h").assertDoesNotExist()
        onNodeWithText("скрытые").assertExists()
        // Add with nothing selected must show a prompt instead of calling back.
        onNodeWithText("Добавить").performClick()
        onNodeWithText("Выберите файл").assertExists()
        onNodeWithText("Фото").performClick()
        // The second text field is the query; together with the photo filter, "b" leaves b.png and
        // drops a.txt.
        fields[1].performTextReplacement("b")
        onNodeWithText("a.txt").assertDoesNotExist()
        onNodeWithText("b.png").performClick()
        onNodeWithText("Добавить").performClick()
        waitForIdle()
        assertEquals(listOf(File(dir, "b.png")), picked)
        // After a successful pick the request state is set back to null, which is what closes the
        // picker.
        assertNull(pick.value)
        val hidden = LinkFileBrowser.list(dir, hidden = true).map { it.file.name }
        // With hidden = true the listing includes the dot file, in name order: ".h", then "a.txt",
        // then "b.png".
        assertEquals(listOf(".h", "a.txt", "b.png"), hidden)
    }

    @Test
    fun toggleAndNavigateRules(@TempDir dir: File) {
        val selection = mutableStateListOf<File>()
        val closing = mutableStateOf(false)
        val error = mutableStateOf<String?>(null)
        val many = FilePickRequest("x") {}
        (0..100).forEach { toggle(selection, many, closing, error, File(dir, "f$it")) }
        assertEquals(100, selection.size)
        assertEquals("Слишком много файлов", error.value)
        // Toggling a file that is already chosen removes it (100 becomes 99) and clears the error.
        toggle(selection, many, closing, error, File(dir, "f0"))
        assertEquals(99, selection.size)
        assertNull(error.value)
        val single = FilePickRequest("x", multiple = false) {}
        // With multiple = false a new pick replaces the whole selection instead of adding to it.
        toggle(selection, single, closing, error, File(dir, "one"))
        assertEquals(listOf(File(dir, "one")), selection.toList())
        closing.value = true
        // While closing is true, toggle leaves the selection unchanged.
        toggle(selection, single, closing, error, File(dir, "two"))
        assertEquals(listOf(File(dir, "one")), selection.toList())

        val history = mutableStateListOf<File>()
        val directory = mutableStateOf<File?>(dir)
        val path = mutableStateOf(dir.path)
        val query = mutableStateOf("q")
        val sub = File(dir, "sub").apply { mkdir() }
        // navigate is ignored while closing, so the directory stays at dir.
        navigate(history, closing, directory, path, query, sub)
        assertEquals(dir, directory.value)
        closing.value = false
        // A folder that does not exist is refused without touching history. The real subfolder
        // then pushes the previous folder onto history, sets the path and empties the query.
        navigate(history, closing, directory, path, query, File(dir, "nope"))
        navigate(history, closing, directory, path, query, sub)
        assertEquals(listOf(dir), history.toList())
        assertEquals(sub.path to "", path.value to query.value)
    }
}
