package su.garrotec.lios

import com.dylibso.chicory.runtime.HostFunction
import com.dylibso.chicory.runtime.ImportValues
import com.dylibso.chicory.runtime.Instance
import com.dylibso.chicory.wasm.Parser
import com.dylibso.chicory.wasm.types.MemoryLimits
import com.dylibso.chicory.wasm.types.ValType
import org.json.JSONArray
import org.json.JSONObject
import su.garrotec.lios.live.LiveSession
import su.garrotec.lios.resources.CpuQuota
import su.garrotec.lios.resources.NetQuota
import su.garrotec.lios.resources.ResourceLimits
import su.garrotec.lios.resources.ResourceUsage
import su.garrotec.lios.resources.TaskGate
import su.garrotec.lios.runtime.RuntimeLifecycle
import su.garrotec.lios.runtime.RuntimePhase
import su.garrotec.lios.wasm.HostCalls
import su.garrotec.lios.wasm.WasmProfile

/**
 * Runs one cell's wasm module in an isolated Chicory instance, answers its
 * `garrotec` host calls and enforces the instruction budget and resource quotas.
 *
 * All network I/O stays outside: the runtime tells *Host* what to send, and
 * replies come back into the sandbox through [event].
 */
class CellRuntime(
    module: ByteArray,
    /** Linear memory limit in MB. */
    memoryMb: Int,
    private val storage: MutableMap<String, String>,
    private val storageLimitBytes: Int,
    private val host: Host,
    private val instructionBudget: Long = DEFAULT_BUDGET,
    /** Read-only package files. */
    assets: Map<String, ByteArray> = emptyMap(),
    /**
     * Writable data files. Changes are reported through
     * [Host.dataWritten]/[Host.dataDeleted].
     */
    data: Map<String, ByteArray> = emptyMap(),
    private val clock: () -> Long = System::currentTimeMillis,
    private var savedState: ByteArray? = null,
    /**
     * Resource quotas. When omitted, they are built from [memoryMb] and
     * [storageLimitBytes].
     */
    limits: ResourceLimits? = null,
    /** CPU clock in nanoseconds (injectable in tests). */
    cpuClock: () -> Long = System::nanoTime,
    /** Wall clock for the CPU and network quotas. */
    wallClock: () -> Long = System::currentTimeMillis,
    sleeper: (Long) -> Unit = { Thread.sleep(it) },
) {
    /** Resource quotas of this cell; reported by the `res_usage` call. */
    val limits: ResourceLimits =
        limits ?: ResourceLimits(memoryMb, storageLimitBytes / 1024)
    val lifecycle: RuntimeLifecycle = RuntimeLifecycle()
    private val cpu: CpuQuota =
        CpuQuota(this.limits.cpuPercent, cpuClock, wallClock, sleeper)
    private val net: NetQuota =
        NetQuota(this.limits.networkKbps, wallClock)
    private val tasks: TaskGate =
        TaskGate(this.limits.tasks)
    val live: LiveSession = LiveSession()

    // Keys are capped at 32 chars in the slot call. These values fill the UI template on each ui
    // call.
    private val slots = HashMap<String, String>()

    private var nextRequest = 1

    // Instructions of the current call only; reset in call().
    private var executed = 0L

    /** Grows by one every 64K executed instructions. */
    @Volatile
    var progress: Long = 0L
        private set

    // Total across all calls, including aborted ones.
    var totalInstructions: Long = 0L
        private set

    // The file system gets half the linear memory limit in bytes. For example, 32 MB allows
    // 16,777,216 bytes of file content.
    val fs: CellFs =
        CellFs(
            assets,
            data,
            storageLimitBytes,
            memoryMb * 1024L * 1024L / 2,
            object : CellFs.Listener {
                override fun dataWritten(path: String, bytes: ByteArray) {
                    host.dataWritten(path, bytes)
                }

                override fun dataDeleted(path: String) {
                    host.dataDeleted(path)
                }
            },
            { kvUsed },
            this.limits.openFiles,
        )

    private val instance: Instance

    init {
        val parsed = Parser.parse(module)
        val problems = WasmProfile.check(parsed)
        if (problems.isNotEmpty()) {
            // Only the first three problems go into the message.
            throw LappException("Программа не годится для ячейки: ${problems.take(3).joinToString("; ")}")
        }
        // VERIFIED is reached only after the profile check passes. A rejected module throws before
        // any instance exists.
        lifecycle.moveTo(RuntimePhase.VERIFIED)

        // A module with no memory section starts from 1 page.
        val initial = parsed.memorySection().map { it.getMemory(0).limits().initialPages() }.orElse(1)
        // memoryMb in 64 KiB pages, never below the module's initial size.
        val maxPages = (memoryMb * 16).coerceAtLeast(initial)

        this.instance =
            Instance.builder(parsed)
                .withImportValues(
                    ImportValues.builder()
                        .addFunction(
                            initFn("log", listOf(ValType.I32, ValType.I32), emptyList()) { inst, a ->
                                host.log(inst.str(a[0], a[1])); null
                            },
                            initFn("slot", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), emptyList()) { inst, a ->
                                slots[inst.str(a[0], a[1]).take(32)] = inst.str(a[2], a[3])
                                null
                            },
                            initFn("ui", listOf(ValType.I32, ValType.I32), emptyList()) { inst, a ->
                                lastUi = UiTemplate.fill(inst.str(a[0], a[1]), slots)
                                // The UI just sent already includes the live state, so there is
                                // nothing pending to flush.
                                uiDirty = false
                                host.ui(withLive(lastUi!!)); null
                            },
                            initFn("store_get", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                // The key is cut to 64 chars, as store_put cuts it.
                                val value = storage[inst.str(a[0], a[1]).take(64)] ?: return@initFn longArrayOf(-1)
                                val bytes = value.toByteArray(Charsets.UTF_8)
                                // A negative cap becomes 0. The value is cut silently to the cap,
                                // and the full length is not reported. A missing key returns -1
                                // before this point.
                                val n = minOf(bytes.size, a[3].toInt().coerceAtLeast(0))
                                if (n > 0) inst.memory().write(a[2].toInt(), bytes, 0, n)
                                longArrayOf(n.toLong())
                            },
                            initFn("store_put", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val key = inst.str(a[0], a[1]).take(64)
                                val value = inst.str(a[2], a[3])
                                // The entry being overwritten is excluded, so replacing a value
                                // counts only the new one. Sizes are in UTF-16 chars, not bytes.
                                // For example, with a limit of 1000, 900 used by other keys and 80
                                // in files, a 3-char key can take a value of up to 17 chars.
                                val used = storage.entries.sumOf { (k, v) -> if (k == key) 0 else k.length + v.length }
                                // KV and files share the storage budget.
                                if (used + fs.dataBytes + key.length + value.length > storageLimitBytes) return@initFn longArrayOf(-1)
                                storage[key] = value
                                host.stored(key, value)
                                longArrayOf(0)
                            },
                            initFn("request", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                if (!tasks.openRequest()) {
                                    host.log("Слишком много задач сразу (${tasks.limit}) — просьба не отправлена")
                                    return@initFn longArrayOf(-1)
                                }
                                // Ids start at 1 and only grow, so -1 can never be a valid id. A
                                // refused request does not use up an id.
                                val id = nextRequest
                                nextRequest += 1
                                host.request(id, inst.str(a[0], a[1]).take(64), inst.str(a[2], a[3]))
                                longArrayOf(id.toLong())
                            },
                            initFn("asset_size", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(asset(inst.str(a[0], a[1]))?.size?.toLong() ?: -1)
                            },
                            initFn("asset_get", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(inst.out(asset(inst.str(a[0], a[1])), a[2], a[3]))
                            },
                            // fs_*: files of the cell's file system.
                            initFn("fs_size", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(fs.read(inst.str(a[0], a[1]))?.size?.toLong() ?: -1)
                            },
                            initFn("fs_read", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(inst.out(fs.read(inst.str(a[0], a[1])), a[2], a[3]))
                            },
                            initFn("fs_write", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(fs.write(inst.str(a[0], a[1]), inst.bytes(a[2], a[3])))
                            },
                            initFn("fs_delete", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(fs.delete(inst.str(a[0], a[1])))
                            },
                            initFn("fs_list", listOf(ValType.I32, ValType.I32, ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val text = fs.list(inst.str(a[0], a[1]))?.joinToString("\n")?.toByteArray(Charsets.UTF_8)
                                longArrayOf(inst.out(text, a[2], a[3]))
                            },
                            initFn("timer", listOf(ValType.I32), emptyList()) { _, a ->
                                val ms = a[0]
                                when {
                                    // Both zero and negative values cancel the timer, and
                                    // cancelling releases its task slot.
                                    ms <= 0 -> {
                                        // Отмена таймера тоже освобождает лимит задач.
                                        tasks.timerDone()
                                        host.timer(0)
                                    }
                                    // Armed intervals are clamped to 250 ms .. 86,400,000 ms (24
                                    // h).
                                    tasks.armTimer() ->
                                        host.timer(ms.coerceIn(MIN_TIMER, MAX_TIMER))
                                    else ->
                                        host.log("Слишком много задач сразу (${tasks.limit}) — таймер не заведён")
                                }
                                null
                            },
                            // Garrotec Net: sending a packet.
                            initFn("net_send", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                if (a[1] <= 0 || a[1] > MAX_NET) return@initFn longArrayOf(-1)
                                // Пакеты с префиксом L1| приложению слать нельзя.
                                if (inst.str(a[0], minOf(a[1], 3)) == "L1|") return@initFn longArrayOf(-1)
                                // The quota is charged only after the length and prefix checks
                                // pass. -2 (throttled) is kept apart from -1 (invalid).
                                if (!net.take(a[1].toInt())) return@initFn longArrayOf(NET_THROTTLED)
                                host.netSend(inst.str(a[0], a[1]))
                                longArrayOf(0)
                            },
                            // Garrotec Net: a post of up to 1500 characters.
                            initFn("net_post", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val request = if (a[1] in 1..MAX_NET) inst.str(a[0], a[1]) else ""
                                // MAX_NET limits bytes before decoding; 1500 limits characters
                                // after it.
                                if (request.isEmpty() || request.length > 1500) return@initFn longArrayOf(-1)
                                // The quota is charged in bytes, not characters.
                                if (!net.take(a[1].toInt())) return@initFn longArrayOf(NET_THROTTLED)
                                host.netPost(request)
                                longArrayOf(0)
                            },
                            // Saved state: the program's own snapshot (up to 64 KB).
                            initFn("state_put", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                if (a[1] < 0 || a[1] > CheckpointGuard.MAX_STATE) return@initFn longArrayOf(-1)
                                // A length of 0 is accepted and stores an empty state.
                                val state = inst.bytes(a[0], a[1])
                                this.savedState = state
                                host.statePut(state)
                                longArrayOf(0)
                            },
                            initFn("state_get", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(inst.out(this.savedState, a[0], a[1]))
                            },
                            // Resource manager: the cell's own live usage.
                            initFn("res_usage", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val usage = this.usage()
                                val payload =
                                    JSONObject()
                                        .put("cpu_percent", usage.cpuPercent)
                                        .put("memory_bytes", usage.memoryBytes)
                                        .put("storage_bytes", usage.storageBytes)
                                        .put("files", usage.files)
                                        .put("net_bytes", usage.netBytes)
                                        .put("tasks", usage.tasks)
                                        .put("phase", phase.name.lowercase())
                                        .put("limits", this.limits.toJson())
                                        .toString()
                                        .toByteArray(Charsets.UTF_8)
                                longArrayOf(inst.out(payload, a[0], a[1]))
                            },
                            // Garrotec Live: the shared board.
                            initFn("live_add", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val data = if (a[1] in 1L..4000L) inst.str(a[0], a[1]) else ""
                                longArrayOf(
                                    if (data.isNotEmpty() && live.boardAdd(data) != null) { liveChanged(); 0 } else -1,
                                )
                            },
                            initFn("live_remove", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(
                                    if (live.boardRemove(inst.str(a[0], a[1]).take(40))) { liveChanged(); 0 } else -1,
                                )
                            },
                            initFn("live_clear", emptyList(), listOf(ValType.I32)) { _, _ ->
                                val n = live.boardClear()
                                // Listeners and the UI are told only when something was actually
                                // removed.
                                if (n > 0) liveChanged()
                                longArrayOf(n.toLong())
                            },
                            initFn("live_get", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val store = JSONArray()
                                for ((id, data) in live.board.objects()) store.put(JSONArray().put(id).put(data))
                                val bytes = store.toString().toByteArray(Charsets.UTF_8)
                                longArrayOf(inst.out(bytes, a[0], a[1]))
                            },
                            // Garrotec Live: the shared document. Payload: pos|del|text.
                            initFn("doc_edit", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val parts = inst.str(a[0], a[1]).split('|', limit = 3)
                                // limit = 3 keeps any '|' inside the text. For example, "5|2|a|b"
                                // gives pos 5, del 2, text "a|b".
                                val pos = parts.getOrNull(0)?.toIntOrNull()
                                val del = parts.getOrNull(1)?.toIntOrNull()
                                longArrayOf(
                                    if (parts.size == 3 && pos != null && del != null && live.docEdit(pos, del, parts[2])) { liveChanged(); 0 } else -1,
                                )
                            },
                            initFn("doc_get", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val bytes = live.text.text().toByteArray(Charsets.UTF_8)
                                longArrayOf(inst.out(bytes, a[0], a[1]))
                            },
                            // Garrotec Live: presence and the peer list.
                            initFn("presence_set", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(
                                    if (a[1] in 0L..200L && live.presence(inst.str(a[0], a[1]))) { liveChanged(); 0 } else -1,
                                )
                            },
                            initFn("live_peers", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val bytes = live.peersJson().toByteArray(Charsets.UTF_8)
                                longArrayOf(inst.out(bytes, a[0], a[1]))
                            },
                            initFn("live_room", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                longArrayOf(inst.out(live.roomJson().toByteArray(Charsets.UTF_8), a[0], a[1]))
                            },
                            // Room administration. Payload: up to three '|'-separated fields;
                            // a refusal is written to the log and returns -1.
                            initFn("live_admin", listOf(ValType.I32, ValType.I32), listOf(ValType.I32)) { inst, a ->
                                val parts = if (a[1] in 1L..200L) inst.str(a[0], a[1]).split('|', limit = 3) else listOf("")
                                // A length outside 1..200 becomes an empty action. It is refused,
                                // logged and returns -1.
                                val refusal = if (parts[0].isEmpty()) "пустое действие" else {
                                    live.admin(parts[0], parts.getOrNull(1) ?: "", parts.getOrNull(2) ?: "")
                                }
                                if (refusal == null) { liveChanged(); longArrayOf(0) } else {
                                    host.log("Комната: $refusal")
                                    longArrayOf(-1)
                                }
                            },
                            initFn("now_ms", emptyList(), listOf(ValType.I64)) { _, _ -> longArrayOf(clock()) },
                        )
                        .build(),
                )
                .withMemoryLimits(MemoryLimits(initial, maxPages))
                .withUnsafeExecutionListener { _, _ ->
                    // Every interpreted instruction counts against the budget of one call.
                    executed += 1
                    // Throwing from the listener aborts the running wasm call. The count is reset
                    // in call(), so the budget applies to one start or event, not to the life of
                    // the cell.
                    if (executed > instructionBudget) throw BudgetExceeded()
                    // Every 64K instructions: progress tick and CPU quota checkpoint.
                    if ((executed and CPU_CHECK_MASK) == 0L) {
                        progress += 1
                        cpu.checkpoint()
                    }
                }
                .build()

        lifecycle.moveTo(RuntimePhase.INSTANTIATED)
    }

    class BudgetExceeded : RuntimeException("Программа превысила лимит процессора")

    /** Characters held in the KV storage (keys and values). */
    private val kvUsed: Long
        get() = storage.entries.sumOf { (k, v) -> (k.length + v.length).toLong() }

    /** Runtime lifecycle phase. */
    val phase: RuntimePhase
        get() = lifecycle.phase

    /** Linear memory size in bytes. */
    val memoryBytes: Long
        get() = instance.memory().pages() * 65_536L

    /** Runs the module's `start` export; requires the INSTANTIATED phase. */
    fun start() {
        lifecycle.require(RuntimePhase.INSTANTIATED)
        // The phase moves before the export runs, so a start that throws still leaves the cell
        // STARTED.
        lifecycle.moveTo(RuntimePhase.STARTED)
        call { instance.export("start").apply() }
    }

    /** Handles a host event, then passes it to the program's `on_event`. */
    fun event(
        kind: String,
        id: String,
        value: String,
    ) {
        // Events are accepted only after start(), either running or suspended.
        lifecycle.require(RuntimePhase.STARTED, RuntimePhase.SUSPENDED)
        when (kind) {
            // A denial or a capability reply settles an open request.
            "denied", "cap" -> tasks.answered()
            // A suspended cell runs at a quarter of its CPU share.
            "lifecycle" ->
                when (id) {
                    "suspend" -> {
                        // The CPU share changes only when the phase move is accepted. For example,
                        // 40% becomes 10%, and 2% becomes 1 because of the floor.
                        if (lifecycle.moveTo(RuntimePhase.SUSPENDED)) {
                            cpu.setPercent(maxOf(1, limits.cpuPercent / 4))
                        }
                    }
                    "resume" -> {
                        if (lifecycle.moveTo(RuntimePhase.STARTED)) {
                            cpu.setPercent(limits.cpuPercent)
                        }
                    }
                }
            "net" -> when (id) {
                "data" -> {
                    // A live packet is consumed here. The early return means on_event never sees
                    // it as "net"/"data"; other data packets fall through to the generic delivery
                    // below.
                    if (live.onPacket(value)) {
                        // A live packet: the program hears of each changed object, not the packet.
                        val changes = live.takeChanges()
                        if (changes.isNotEmpty()) uiDirty = true
                        scheduleLive()
                        // Each change is its own call, so each one gets a fresh instruction
                        // budget.
                        for (kind in changes) call { deliver("live", kind, "") }
                        // The UI is re-sent once after all changes, not once per change.
                        flushUi()
                        return
                    }
                }
                "join" -> { live.onJoin(value); liveChanged() }
                "leave" -> { live.onLeave(); liveChanged() }
            }
            "sync" -> {
                // Same key truncation and budget as in store_put.
                val key = id.take(64)
                // This must stay in step with store_put. An over-budget entry is dropped, and the
                // return also skips delivery to on_event. Unlike store_put, host.stored is not
                // called.
                val used = storage.entries.sumOf { (k, v) -> if (k == key) 0 else k.length + v.length }
                if (used + fs.dataBytes + key.length + value.length > storageLimitBytes) return
                storage[key] = value
            }
            // A fired timer frees its task slot.
            "tick" -> tasks.timerDone()
        }
        // Every kind reaches the program here, including unknown kinds and non-live "net" events.
        call { deliver(kind, id, value) }
        flushUi()
    }

    private var lastUi: String? = null

    private var uiDirty = false

    /** The host has already been asked for a live tick. */
    private var wakeArmed = false

    // Changes caused by the cell's own edits are drained without being delivered to on_event. They
    // only mark the UI for re-render and queue packets.
    private fun liveChanged() { live.takeChanges(); uiDirty = true; scheduleLive() }

    private fun flushUi() {
        if (!uiDirty) return
        uiDirty = false
        lastUi?.let { host.ui(withLive(it)) }
    }

    /** Asks the host for a [liveTick] when packets are waiting and no wake is pending. */
    private fun scheduleLive() {
        // wakeArmed keeps a single wake pending, so repeated changes do not flood the host with
        // liveWake calls.
        if (live.outboxSize <= 0 || wakeArmed) return
        wakeArmed = true
        host.liveWake(0)
    }

    /**
     * Sends a small batch of live packets and asks for the next tick only
     * while packets remain; after a network refusal the delay is longer.
     */
    fun liveTick() {
        // Cleared first so that this tick can arm the next wake itself.
        wakeArmed = false
        val batch = live.takeOutbox(LIVE_BATCH)
        val sent = mutableListOf<String>()
        for (packet in batch) {
            // Sending stops at the first refusal. Later packets are not tried, so they cannot
            // overtake the refused one.
            if (!net.take(packet.length)) break // stop at the first refusal to keep the order
            host.netSend(packet)
            sent += packet
        }
        // Unsent packets go back in their original order.
        if (sent.size < batch.size) live.putBack(batch.drop(sent.size))
        if (live.outboxSize > 0) {
            wakeArmed = true
            // The delay is 400 ms after a refusal and 120 ms otherwise. No wake is requested once
            // the outbox is empty.
            host.liveWake(if (sent.size < batch.size) LIVE_BACKOFF_MS else LIVE_PERIOD_MS)
        }
    }

    /**
     * Fills `board` and `doc` blocks of the UI JSON with the live state. The
     * JSON is parsed only if such a block may be present; board objects past
     * [MAX_LIVE_UI] characters are left out.
     */
    private fun withLive(ui: String): String {
        // A cheap substring test. Most UIs have no live blocks and are passed on without being
        // parsed.
        if ("\"board\"" !in ui && "\"doc\"" !in ui) return ui
        // Any malformed UI JSON leaves the UI string unchanged instead of failing the host call.
        return runCatching {
            val root = JSONObject(ui)
            val blocks = root.optJSONArray("blocks") ?: return ui
            val peers = JSONArray(live.peersJson())
            for (i in 0 until blocks.length()) {
                val block = blocks.optJSONObject(i) ?: continue
                when (block.optString("type")) {
                    "board" -> {
                        val objects = JSONArray()
                        var sent = 0
                        // The board is walked from the end. Once the running total reaches
                        // MAX_LIVE_UI, every further object is skipped, even a short one, because
                        // sent keeps growing. The objects array comes out in reversed order.
                        for ((id, data) in live.board.objects().asReversed()) {
                            // The 8 characters cover the JSON around one pair: `["id","data"],`
                            // has two brackets, four quotes and two commas.
                            sent += data.length + id.length + 8
                            if (sent < MAX_LIVE_UI) objects.put(JSONArray().put(id).put(data))
                        }
                        block.put("objects", objects).put("peers", peers)
                    }
                    "doc" -> block.put("value", live.text.text()).put("peers", peers)
                }
            }
            root.toString()
        }.getOrDefault(ui)
    }

    /** Moves the runtime to TERMINATED. */
    fun terminate() {
        lifecycle.moveTo(RuntimePhase.TERMINATED)
    }

    /**
     * Snapshot of the cell's resource usage. `tasks` = currently open tasks
     * (requests and timer).
     */
    fun usage(): ResourceUsage =
        ResourceUsage(
            cpu.recentPercent(),
            cpu.usedNs / 1_000_000,
            cpu.throttledNs / 1_000_000,
            // Total instructions across all calls.
            totalInstructions,
            memoryBytes,
            kvUsed + fs.dataBytes,
            fs.fileCount,
            net.sentBytes,
            net.refused,
            tasks.active,
        )

    private fun deliver(
        kind: String,
        id: String,
        value: String,
    ) {
        val k = put(kind)
        val i = put(id)
        val v = put(value)
        // Arguments are passed as three (pointer, length) pairs in the order kind, id, value.
        instance.export("on_event").apply(k.first, k.second, i.first, i.second, v.first, v.second)
    }

    /** One cell call (start / event) with the instruction counter reset. */
    private inline fun call(body: () -> Unit) {
        // Reset before each call so every start or event gets the full instructionBudget,
        // 50,000,000 by default.
        executed = 0
        cpu.beginCall()
        try {
            body()
        } finally {
            cpu.endCall()
            // Inside finally, so instructions from a call that ended in BudgetExceeded or a trap
            // are still added to the total.
            totalInstructions += executed
        }
    }

    /** Copies [text] into guest memory via its `alloc` export; empty text is (0, 0). */
    private fun put(text: String): Pair<Long, Long> {
        val bytes = text.toByteArray(Charsets.UTF_8)
        // Empty text skips alloc, so on_event receives (0, 0) for an empty kind, id or value.
        if (bytes.isEmpty()) return 0L to 0L
        // The guest's alloc must return a pointer to at least bytes.size free bytes. Its first
        // result is taken as a 32-bit address.
        val ptr = instance.export("alloc").apply(bytes.size.toLong())[0].toInt()
        instance.memory().write(ptr, bytes)
        return ptr.toLong() to bytes.size.toLong()
    }

    private fun Instance.str(
        ptr: Long,
        len: Long,
    ): String {
        // Lengths of 0 or below read nothing. Anything over MAX_STRING (1,048,576 bytes) throws
        // instead of being read.
        val n = len.toInt()
        return if (n <= 0) {
            ""
        } else if (n > MAX_STRING) {
            throw IllegalArgumentException("Строка длиннее 1 МБ")
        } else {
            String(memory().readBytes(ptr.toInt(), n), Charsets.UTF_8)
        }
    }

    /** A `garrotec` host function whose signature must match [HostCalls.SIGNATURES]. */
    private fun initFn(
        name: String,
        params: List<ValType>,
        results: List<ValType>,
        body: (Instance, LongArray) -> LongArray?,
    ): HostFunction {
        // getValue throws for a name missing from the table, and check throws on a signature
        // mismatch. Either way construction fails before the module is instantiated.
        val sig = HostCalls.SIGNATURES.getValue(name)
        check(sig.params() == params && sig.returns() == results) { "системный вызов $name расходится с таблицей" }
        return HostFunction("garrotec", name, params, results) { inst, a -> body(inst, a) }
    }

    // One "app/" prefix is stripped, then one "assets/", and the result is rooted at "app/". For
    // example, "assets/logo.png" and "app/assets/logo.png" both become "app/logo.png".
    private fun asset(name: String): ByteArray? = fs.read("app/" + name.removePrefix("app/").removePrefix("assets/"))

    /** Like [str], but for binary file contents. */
    private fun Instance.bytes(
        ptr: Long,
        len: Long,
    ): ByteArray {
        val length = len.toInt()
        if (length <= 0) return ByteArray(0)
        // MAX_FILE is 16 shl 20 = 16,777,216 bytes.
        if (length > MAX_FILE) throw IllegalArgumentException("Файл длиннее 16 МБ")
        return memory().readBytes(ptr.toInt(), length)
    }

    /**
     * Copies up to `cap` bytes of [data] to `ptr` and returns the number of
     * bytes written, or -1 if [data] is absent.
     */
    private fun Instance.out(
        data: ByteArray?,
        ptr: Long,
        cap: Long,
    ): Long {
        if (data == null) return -1
        // A negative cap becomes 0. Output longer than cap is truncated without notice, so the
        // guest compares the return value with the full size.
        val n = minOf(data.size, cap.toInt().coerceAtLeast(0))
        if (n > 0) memory().write(ptr.toInt(), data, 0, n)
        return n.toLong()
    }

    /** Callbacks from the runtime to its embedder. */
    interface Host {
        fun ui(json: String)

        fun log(text: String)

        /** The system call `request`. */
        fun request(id: Int, capability: String, argument: String)

        /** A KV entry was stored by the program. */
        fun stored(key: String, value: String)

        /** A data file was written. Default: no-op. */
        fun dataWritten(path: String, bytes: ByteArray) {}

        /** A data file was deleted. Default: no-op. */
        fun dataDeleted(path: String) {}

        /** Arms (or cancels, [ms] <= 0) the `tick` event after [ms]. Default: no-op. */
        fun timer(ms: Long) {}

        /** Sends [data] as is to the network. Default: no-op. */
        fun netSend(data: String) {}

        /** Posts [data] as is. Default: no-op. */
        fun netPost(data: String) {}

        /** The program saved its state. Default: no-op. */
        fun statePut(state: ByteArray) {}

        /** Asks for a [liveTick] after [ms]. Default: no-op. */
        fun liveWake(ms: Long) {}
    }

    companion object {
        /**
         * Instructions allowed per call.
         */
        const val DEFAULT_BUDGET = 50_000_000L
        private const val MAX_STRING = 1 shl 20
        private const val MAX_FILE = 16 shl 20

        /** Minimum timer interval. */
        const val MIN_TIMER = 250L

        /** Largest net_send / net_post payload (bytes). */
        const val MAX_NET = 8192L

        /** Maximum timer interval. */
        const val MAX_TIMER = 86_400_000L

        /** Returned by net_send / net_post when the network quota refuses. */
        const val NET_THROTTLED = -2L

        /** Live packets sent per tick. */
        const val LIVE_BATCH = 2

        /** Delay until the next live tick while packets remain. */
        const val LIVE_PERIOD_MS = 120L

        /** Delay until the next live tick after the network quota refused part of a batch. */
        const val LIVE_BACKOFF_MS = 400L

        /** Character budget for board objects merged into the UI. */
        private const val MAX_LIVE_UI = 1_500_000

        /** The CPU quota is checked once per [CPU_CHECK_MASK]+1 interpreted instructions. */
        private const val CPU_CHECK_MASK = 0xFFFFL
    }
}
