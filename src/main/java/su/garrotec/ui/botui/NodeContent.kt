package su.garrotec.ui.botui

import androidx.compose.runtime.Composable

/** Renders a single body node with the given theme and action handler. */
internal class NodeContent(
    private val node: BotUiNode,
    private val theme: BotUiTheme,
    private val handle: (BotUiAction) -> Unit,
) { @Composable fun Content() { BotUiNodeView(node, theme, handle) } }
