package su.garrotec.ui.botui
