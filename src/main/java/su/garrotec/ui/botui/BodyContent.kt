/*
 * Draws each node of the spec's body in list order, wrapping each in Entering with the spec's
 * enter setting and the node's index.
 */
package su.garrotec.ui.botui

import androidx.compose.runtime.Composable

private class BodyContent(
    private val spec: BotUiSpec,
    private val theme: BotUiTheme,
    private val handle: (BotUiAction) -> Unit,
) {
    @Composable
    fun Content() {
        spec.body.forEachIndexed { i, node ->
            Entering(spec.enter, i) { NodeContent(node, theme, handle).Content() }
        }
    }
}
