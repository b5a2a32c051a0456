/*
 * Runs a local VPN whose tunnel carries only traffic sent to one DNS address, and answers the DNS
 * queries that arrive there according to the loaded PolicyResolver rules. onStartCommand queues
 * start and stop work on a single control thread. startTunnel builds the interface and hands it to
 * a TunnelSession, whose own thread reads packets and passes them to handlePacket. Queries are
 * either answered on that thread (block, NXDOMAIN) or resolved upstream on a DNS worker pool, and
 * every reply is written back through the session. The current session is guarded by lock, while
 * upstream servers and safe-search answers are cached and refreshed on timers or network changes.
 */
package com.taldetec

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.LinkProperties
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.ParcelFileDescriptor
import android.system.ErrnoException
import android.system.Os
import android.system.OsConstants
import android.system.StructPollfd
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.SocketTimeoutException
import java.security.SecureRandom
import java.util.concurrent.ArrayBlockingQueue
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.RejectedExecutionException
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.ThreadPoolExecutor
import java.util.concurrent.TimeUnit
import java.util.concurrent.atomic.AtomicInteger

class GuardianWebFilterVpnService : VpnService() {

    /**
     * Guards tunnel together with the companion's connected flag, so the two are always changed in
     * one step.
     */
    private val lock = Any()
    /**
     * The live session; startTunnel replaces it, stopTunnel detaches it, and a finishing session
     * removes itself through clearTunnel.
     */
    private var tunnel: TunnelSession? = null
    /**
     * Written on the control thread and read on the tun thread for every query, hence volatile.
     */
    @Volatile
    private var settings: PolicyResolver.FilterRules = PolicyResolver.FilterRules.EMPTY
    /**
     * One thread, so start, stop and revoke requests run strictly in the order they were queued.
     */
    private val controlExecutor = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "guardian-web-filter-control")
    }
    private var maintenanceExecutor: ScheduledExecutorService? = null
    /**
     * Eight workers with a 256-slot queue; once the queue is full, execute throws
     * RejectedExecutionException, which dispatchAsync turns into a SERVFAIL reply. Core threads
     * may time out after 30 s idle.
     */
    private val dnsExecutor = ThreadPoolExecutor(
        8,
        8,
        30L,
        TimeUnit.SECONDS,
        ArrayBlockingQueue(256),
        { runnable -> Thread(runnable, "guardian-web-filter-dns").apply { isDaemon = true } }
    ).apply {
        allowCoreThreadTimeOut(true)
    }
    /**
     * Each DNS worker reuses its own 65535-byte receive buffer; queryServer copies the reply out
     * before returning, so the buffer never leaves its thread.
     */
    private val packetBuffers = object : ThreadLocal<ByteArray>() {
        override fun initialValue(): ByteArray = ByteArray(65535)
    }
    private val random = SecureRandom()
    /**
     * Keyed as "host/qtype" and filled only by safe-search resolutions; entries carry an absolute
     * expiry.
     */
    private val answerCache = ConcurrentHashMap<String, CacheEntry>()
    @Volatile
    private var dnsServers: List<DnsServer> = emptyList()
    /**
     * Zero means stale: the next getDnsServers call reloads the server list.
     */
    @Volatile
    private var lastServerRefresh: Long = 0L
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * The maintenance task first runs 60 s after creation and then 60 s after each run ends.
     */
    override fun onCreate() {
        super.onCreate()
        running = true
        registerNetworkCallback()
        val executor = Executors.newSingleThreadScheduledExecutor { r ->
            Thread(r, "guardian-web-filter-maintenance")
        }
        executor.scheduleWithFixedDelay({ runMaintenance() }, 60L, 60L, TimeUnit.SECONDS)
        maintenanceExecutor = executor
    }

    /**
     * Exceptions are swallowed because a scheduled task that throws gets no further runs. If the
     * protection service has not ticked for over 90 s, for example the last tick was 120 s ago,
     * the stored policies are reapplied.
     */
    private fun runMaintenance() {
        try {
            WebFilterStore.recordHeartbeat(applicationContext)
            val now = System.currentTimeMillis()
            val lastTick = GuardianProtectionService.getLastTickAt(applicationContext)
            if (now - lastTick > 90_000L) {
                NativePolicyManager.reapplyStoredPolicies(applicationContext)
            }
        } catch (_: Exception) {
        }
    }

    private fun registerNetworkCallback() {
        try {
            val cm =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            // Any network change invalidates the cached upstream DNS servers.
            val callback = object : ConnectivityManager.NetworkCallback() {
                override fun onAvailable(network: Network) {
                    lastServerRefresh = 0L
                }

                override fun onLinkPropertiesChanged(
                    network: Network,
                    linkProperties: LinkProperties
                ) {
                    lastServerRefresh = 0L
                }

                override fun onLost(network: Network) {
                    lastServerRefresh = 0L
                }
            }
            cm.registerNetworkCallback(
                NetworkRequest.Builder()
                    .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
                    .build(),
                callback
            )
            networkCallback = callback
        } catch (_: Exception) {
        }
    }

    /**
     * The tunnel is stopped before the executors are shut down, and running is cleared last, just
     * before the platform teardown.
     */
    override fun onDestroy() {
        stopTunnel()
        unregisterNetworkCallback()
        maintenanceExecutor?.shutdownNow()
        maintenanceExecutor = null
        controlExecutor.shutdownNow()
        dnsExecutor.shutdownNow()
        WebFilterStore.recordHeartbeat(applicationContext)
        running = false
        super.onDestroy()
    }

    /**
     * The stop is queued on the control thread to keep its order with pending commands; if that
     * executor is already shut down, the tunnel is stopped directly on this thread.
     */
    override fun onRevoke() {
        WebFilterStore.recordRevoked(applicationContext)
        try {
            controlExecutor.execute {
                stopTunnel()
                stopSelf()
            }
        } catch (_: RejectedExecutionException) {
            stopTunnel()
        }
    }

    /**
     * The work runs later on the control thread, so the return value is chosen from the action
     * alone. Any action other than STOP, including a null intent after a sticky restart, loads the
     * rules and starts or keeps the tunnel.
     */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        val action = intent?.action
        try {
            controlExecutor.execute {
                if (action == ACTION_STOP) {
                    stopTunnel()
                    stopSelfResult(startId)
                    return@execute
                }

                val loaded = WebFilterStore.getFilterRules(applicationContext)
                // Missing rules or rules that do not filter mean there is nothing to serve, so the
                // service shuts down instead of holding an idle tunnel.
                if (loaded == null || !loaded.isFiltering) {
                    stopTunnel()
                    stopSelfResult(startId)
                    return@execute
                }

                settings = loaded
                // Cleared so safe-search answers resolved before the reload are looked up again.
                answerCache.clear()
                // On reload with a live session, startTunnel returns true at once, so only the
                // settings and cache change.
                if (!startTunnel()) {
                    stopSelfResult(startId)
                }
            }
        } catch (_: RejectedExecutionException) {
            return START_NOT_STICKY
        }
        // START_STICKY lets the system recreate the service with a null intent, which takes the
        // start path above.
        return if (action == ACTION_STOP) START_NOT_STICKY else START_STICKY
    }

    /**
     * Returns true when a session is already open or a new one was established; every failure is
     * recorded in WebFilterStore before returning false.
     */
    private fun startTunnel(): Boolean {
        synchronized(lock) {
            if (tunnel != null && !tunnel!!.isClosed) {
                return true
            }
        }

        if (!DeviceWebFilterController.isVpnPermissionGranted(applicationContext)) {
            WebFilterStore.recordFailure(applicationContext, "WEB_FILTER_PERMISSION_REQUIRED")
            return false
        }

        // Only the /32 route to the fake DNS address enters the tunnel, so other traffic bypasses
        // it, and the DNS server setting points clients at that address.
        val builder = Builder()
            .setSession("Guardian – filtr stron")
            .addAddress("10.215.173.1", 32)
            .addDnsServer(DNS_ADDRESS_STRING)
            .addRoute(DNS_ADDRESS_STRING, 32)
            .setMtu(1500)
            .setBlocking(false)

        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q) {
            builder.setMetered(false)
        }

        try {
            // Excluding this app keeps its own upstream queries out of the tunnel.
            builder.addDisallowedApplication(packageName)
        } catch (_: PackageManager.NameNotFoundException) {
        }

        createConfigIntent()?.let(builder::setConfigureIntent)

        val tun = try {
            builder.establish()
        } catch (_: Exception) {
            null
        } ?: run {
            WebFilterStore.recordFailure(applicationContext, "WEB_FILTER_ESTABLISH_FAILED")
            return false
        }

        // The pipe lets another thread wake the blocking poll loop of the session.
        val wakePipe = try {
            ParcelFileDescriptor.createPipe()
        } catch (_: Exception) {
            null
        } ?: run {
            closeQuietly(tun)
            WebFilterStore.recordFailure(applicationContext, "WEB_FILTER_PIPE_FAILED")
            return false
        }

        val session = TunnelSession(
            tunFd = tun,
            wakeRead = wakePipe[0],
            wakeWrite = wakePipe[1]
        )

        // Any session still referenced here is closed or closing, and its wake-up makes it end;
        // the new session is published before its thread starts, so clearTunnel's identity check
        // sees it.
        synchronized(lock) {
            tunnel?.wakeUp()
            tunnel = session
            connected = true
        }
        session.thread.start()
        // Always-on and lockdown states exist only from API 29; older releases, or a failed read,
        // store false.
        WebFilterStore.saveVpnState(
            applicationContext,
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && try {
                isAlwaysOn
            } catch (_: Exception) {
                false
            },
            android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.Q && try {
                isLockdownEnabled
            } catch (_: Exception) {
                false
            }
        )
        return true
    }

    /**
     * Owns the tun descriptor and both ends of the wake pipe. Only its own thread reads, while DNS
     * workers write replies, serialised by the session lock.
     */
    private inner class TunnelSession(
        private val tunFd: ParcelFileDescriptor,
        private val wakeRead: ParcelFileDescriptor,
        private val wakeWrite: ParcelFileDescriptor
    ) {
        private val lock = Any()
        @Volatile
        private var closed = false
        /**
         * Random 16-bit start for the IP identification values; nextId masks to 16 bits, so 65535
         * is followed by 0.
         */
        private val writeCounter = AtomicInteger(SecureRandom().nextInt(0xFFFF))
        val thread = Thread(this::runLoop, "guardian-web-filter-tun")

        val isClosed: Boolean get() = closed

        /**
         * A failure on one packet is ignored so the loop continues. Any other exit closes the
         * descriptors and detaches the session.
         */
        private fun runLoop() {
            val buffer = ByteArray(TUN_READ_BUFFER_SIZE)
            val pktReady = StructPollfd().apply {
                fd = tunFd.fileDescriptor
                events = OsConstants.POLLIN.toShort()
            }
            val wakeReady = StructPollfd().apply {
                fd = wakeRead.fileDescriptor
                events = OsConstants.POLLIN.toShort()
            }
            val polls = arrayOf(pktReady, wakeReady)

            try {
                while (true) {
                    val length = readPacket(polls, pktReady, wakeReady, buffer)
                    if (length < 0) break

                    try {
                        handlePacket(this, buffer, length)
                    } catch (_: Exception) {
                    }
                }
            } catch (_: Exception) {
            } finally {
                closeSession()
                clearTunnel(this)
            }
        }

        // Returns the number of bytes read, or -1 when the session has to end.
        private fun readPacket(
            polls: Array<StructPollfd>,
            pktReady: StructPollfd,
            wakeReady: StructPollfd,
            buffer: ByteArray
        ): Int {
            // Revents are reset every round because poll only sets bits. A timeout of -1 blocks
            // until the tun or the wake pipe is ready, and EINTR simply polls again.
            while (!closed) {
                pktReady.revents = 0
                wakeReady.revents = 0
                try {
                    Os.poll(polls, -1)
                } catch (e: ErrnoException) {
                    if (e.errno == OsConstants.EINTR) continue
                    throw e
                }
                // Closing the write end makes the read end report a hang-up, so any event on the
                // pipe means stop.
                if (wakeReady.revents.toInt() != 0) return -1

                val ready = pktReady.revents.toInt()
                if (ready and (OsConstants.POLLERR or OsConstants.POLLHUP or OsConstants.POLLNVAL) != 0) return -1
                if (ready and OsConstants.POLLIN != 0) {
                    return try {
                        val size = Os.read(tunFd.fileDescriptor, buffer, 0, TUN_READ_BUFFER_SIZE)
                        // A read of zero bytes is treated as end of stream.
                        if (size > 0) size else -1
                    } catch (e: ErrnoException) {
                        if (e.errno == OsConstants.EAGAIN || e.errno == OsConstants.EINTR) continue
                        throw e
                    }
                }
            }
            return -1
        }

        /**
         * Idempotent: the first caller marks the session closed and closes the tun under the lock,
         * so writePacket cannot write to a closed descriptor.
         */
        private fun closeSession() {
            synchronized(lock) {
                if (closed) return
                closed = true
                closeQuietly(tunFd)
            }
            closeQuietly(wakeRead)
            closeQuietly(wakeWrite)
        }

        fun nextId(): Int = writeCounter.incrementAndGet() and 0xFFFF

        // Closing the write end of the pipe wakes the poll loop, which then shuts the session down.
        fun wakeUp() {
            closeQuietly(wakeWrite)
        }

        /**
         * Write errors are dropped; the reply is simply lost.
         */
        fun writePacket(packet: ByteArray) {
            synchronized(lock) {
                if (closed) return
                try {
                    Os.write(tunFd.fileDescriptor, packet, 0, packet.size)
                } catch (_: Exception) {
                }
            }
        }
    }

    /**
     * The session is detached under the lock but woken outside it; the session's own thread then
     * closes its descriptors.
     */
    private fun stopTunnel() {
        val old = synchronized(lock) {
            val value = tunnel
            tunnel = null
            connected = false
            value
        }
        old?.wakeUp()
        WebFilterStore.recordHeartbeat(applicationContext)
    }

    /**
     * The identity check keeps an ending old session from clearing a newer one that startTunnel
     * already installed.
     */
    private fun clearTunnel(session: TunnelSession) {
        synchronized(lock) {
            if (tunnel === session) {
                tunnel = null
                connected = false
            }
        }
    }

    /**
     * Only UDP to port 53 on the fake DNS address is handled, and everything else is dropped. A
     * query that cannot be parsed gets a format-error reply when the codec can build one, and is
     * dropped otherwise.
     */
    private fun handlePacket(session: TunnelSession, packet: ByteArray, length: Int) {
        val udp = DnsPacketCodec.INSTANCE.parseUdpPacket(packet, length) ?: return
        if (udp.destinationPort != 53 || !udp.destinationAddress.contentEquals(dnsAddressBytes)) {
            return
        }

        val query = DnsPacketCodec.INSTANCE.parseQuery(udp.payload)
        if (query == null) {
            val fallback = DnsPacketCodec.INSTANCE.buildFormatErrorReply(udp.payload) ?: return
            sendReply(session, udp, fallback)
            return
        }

        val decision = settings.decide(query.name)
        when (decision.verdict) {
            // Block and NXDOMAIN need no network, so they are answered inline on the tun thread;
            // the other verdicts go to the worker pool so the read loop never waits on the
            // network.
            PolicyResolver.Verdict.BLOCK -> {
                WebFilterStore.recordBlockedDomain(
                    applicationContext,
                    PolicyResolver.normalizeName(query.name)
                )
                sendReply(session, udp, DnsPacketCodec.INSTANCE.buildEmptyResponse(query))
            }
            PolicyResolver.Verdict.NXDOMAIN -> {
                sendReply(session, udp, DnsPacketCodec.INSTANCE.buildNxDomainReply(query))
            }
            PolicyResolver.Verdict.SAFE_SEARCH -> {
                dispatchAsync(session, udp, query) {
                    answerQuery(query, decision.safeSearchHost ?: "forcesafesearch.google.com")
                }
            }
            PolicyResolver.Verdict.ALLOW -> {
                dispatchAsync(session, udp, query) {
                    // The original payload and id are forwarded unchanged, so an upstream reply
                    // can be passed back as it is.
                    queryAnyServer(udp.payload, query.id)
                        ?: DnsPacketCodec.INSTANCE.buildServFailReply(query)
                }
            }
        }
    }

    /**
     * Both a throwing resolver and a full queue produce SERVFAIL, so every dispatched query gets
     * some reply.
     */
    private fun dispatchAsync(
        session: TunnelSession,
        udp: DnsPacketCodec.UdpPacket,
        query: DnsPacketCodec.DnsQuery,
        resolver: () -> ByteArray
    ) {
        try {
            dnsExecutor.execute {
                val reply = try {
                    resolver()
                } catch (_: Exception) {
                    DnsPacketCodec.INSTANCE.buildServFailReply(query)
                }
                sendReply(session, udp, reply)
            }
        } catch (_: RejectedExecutionException) {
            sendReply(session, udp, DnsPacketCodec.INSTANCE.buildServFailReply(query))
        }
    }

    private fun sendReply(
        session: TunnelSession,
        udp: DnsPacketCodec.UdpPacket,
        dnsMessage: ByteArray
    ) {
        // The session may close while a worker is resolving; writePacket checks again under the
        // lock.
        if (session.isClosed) return
        val reply = DnsPacketCodec.INSTANCE.buildReplyPacket(udp, dnsMessage, session.nextId())
        session.writePacket(reply)
    }

    // Only A (1) and AAAA (28) queries are rewritten to the safe-search host.
    private fun answerQuery(query: DnsPacketCodec.DnsQuery, host: String): ByteArray {
        // Other record types, and AAAA lookups without an address, get a buildMessage(query, 0)
        // reply, while an A lookup that finds nothing gets SERVFAIL.
        if (query.type != 1 && query.type != 28) {
            return DnsPacketCodec.INSTANCE.buildMessage(query, 0)
        }

        val resolved = resolveCached(host, query.type)
        if (resolved.addresses.isEmpty()) {
            if (query.type == 28) {
                return DnsPacketCodec.INSTANCE.buildMessage(query, 0)
            }
            return DnsPacketCodec.INSTANCE.buildServFailReply(query)
        }
        return DnsPacketCodec.INSTANCE.buildResponse(query, resolved.addresses, resolved.ttlSeconds)
    }

    /**
     * Asks up to the first two servers with 2000 ms each, and the first response that parses is
     * used even if it holds no usable address. Empty results are cached as well, so repeated
     * misses do not query again before expiry.
     */
    private fun resolveCached(host: String, qtype: Int): CacheEntry {
        val cacheKey = "$host/$qtype"
        val now = System.currentTimeMillis()

        val cached = answerCache[cacheKey]
        if (cached != null && cached.expiry > now) {
            return cached
        }

        val addressLength = if (qtype == 28) 16 else 4
        val queryId = random.nextInt(65536)
        val query = DnsPacketCodec.INSTANCE.buildQuery(queryId, host, qtype)

        var entry: CacheEntry? = null
        for (server in getDnsServers().take(2)) {
            val response = queryServer(server, query, queryId, 2000) ?: continue
            val answers = DnsPacketCodec.INSTANCE.parseResponse(response, queryId, qtype) ?: continue
            // Keeps only data of the right size, 4 bytes for A and 16 for AAAA, dropping records
            // such as aliases.
            val addresses = answers.map { it.data }.filter { it.size == addressLength }
            val minTtl = answers.minOfOrNull { it.ttl }
            // The lowest answer TTL is clamped to 30–300 s: 5 becomes 30, 3600 becomes 300, and no
            // answers gives 300.
            val ttl = (minTtl ?: 300L).coerceIn(30L, 300L).toInt()
            entry = CacheEntry(addresses, ttl, ttl * 1000L + now)
            break
        }

        // Fall back to the well-known safe-search addresses when no upstream answer is usable.
        val builtin = builtinAnswers(host, qtype)
        // With no address from upstream, the built-in list is cached for 60 s; failing that, the
        // empty parsed entry is kept, or an empty entry for 30 s.
        val result = if (entry == null || entry.addresses.isEmpty()) {
            if (builtin.isNotEmpty()) {
                CacheEntry(builtin, 60, now + 60_000L)
            } else {
                entry ?: CacheEntry(emptyList(), 30, now + 30_000L)
            }
        } else {
            entry
        }
        answerCache[cacheKey] = result
        return result
    }

    /**
     * A 4000 ms budget is split across the servers tried: two servers get 2000 ms each, one gets
     * 4000 ms. coerceAtLeast keeps the division valid for an empty list, which returns null.
     */
    private fun queryAnyServer(query: ByteArray, queryId: Int): ByteArray? {
        val candidates = getDnsServers().take(2)
        val timeout = 4000 / candidates.size.coerceAtLeast(1)
        for (server in candidates) {
            val response = queryServer(server, query, queryId, timeout)
            if (response != null) return response
        }
        return null
    }

    /**
     * Returns the raw reply whose id matches, or null on timeout or error. Any error other than a
     * timeout also marks the server list stale.
     */
    private fun queryServer(
        server: DnsServer,
        query: ByteArray,
        queryId: Int,
        timeoutMs: Int
    ): ByteArray? {
        val socket: DatagramSocket = try {
            DatagramSocket()
        } catch (_: SocketTimeoutException) {
            return null
        } catch (_: Exception) {
            lastServerRefresh = 0L
            return null
        }

        return try {
            // protect keeps the socket out of this VPN, and binding pins it to the network the
            // server was found on; fallback servers have no network and stay unbound.
            protect(socket)
            server.network?.let {
                try {
                    it.bindSocket(socket)
                } catch (_: Exception) {
                }
            }
            socket.soTimeout = timeoutMs
            socket.connect(InetSocketAddress(server.address, 53))
            socket.send(DatagramPacket(query, query.size))

            val response = packetBuffers.get() ?: ByteArray(65535)
            val deadline = System.currentTimeMillis() + timeoutMs
            var remaining = timeoutMs.toLong()
            // Skip stray datagrams until the reply with the matching id arrives or time runs out.
            while (remaining > 0) {
                // The timeout is recomputed from what is left so the total wait stays within
                // timeoutMs, and it is held at 1 ms or more because 0 would mean waiting forever.
                socket.soTimeout = remaining.toInt().coerceAtLeast(1)
                val packet = DatagramPacket(response, response.size)
                socket.receive(packet)
                // At least a full 12-byte header is needed before the id in its first two bytes
                // can be compared.
                if (packet.length >= 12 &&
                    DnsPacketCodec.INSTANCE.readUnsignedShort(response, 0) == queryId
                ) {
                    return response.copyOfRange(0, packet.length)
                }
                remaining = deadline - System.currentTimeMillis()
            }
            null
        } catch (_: SocketTimeoutException) {
            null
        } catch (_: Exception) {
            lastServerRefresh = 0L
            null
        } finally {
            socket.close()
        }
    }

    /**
     * Fixed addresses per safe-search host. The first pair returns one IPv4 address for type 1 and
     * one IPv6 address for any other type, while the other host has only an IPv4 address.
     */
    private fun builtinAnswers(host: String, qtype: Int): List<ByteArray> {
        return when (host) {
            "forcesafesearch.google.com", "restrict.youtube.com" -> {
                if (qtype == 1) listOf(byteArrayOf(216.toByte(), 239.toByte(), 38.toByte(), 120.toByte()))
                else listOf(InetAddress.getByName("2001:4860:4802:32::78").address)
            }
            "strict.bing.com" -> {
                if (qtype == 1) listOf(byteArrayOf(204.toByte(), 79.toByte(), 197.toByte(), 220.toByte()))
                else emptyList()
            }
            else -> emptyList()
        }
    }

    /**
     * The list is kept for 60 s, or until a network callback or a socket error resets the refresh
     * time.
     */
    private fun getDnsServers(): List<DnsServer> {
        val now = System.currentTimeMillis()
        val cached = dnsServers
        if (cached.isNotEmpty() && now - lastServerRefresh < 60_000L) {
            return cached
        }

        return loadUpstreamServers().also {
            dnsServers = it
            lastServerRefresh = now
        }
    }

    /**
     * The active network is tried first, and the linked set keeps that order while dropping
     * duplicates. VPN networks, this tunnel included, and networks without internet are skipped.
     * The first network with usable DNS addresses supplies all of them, bound to that network.
     */
    private fun loadUpstreamServers(): List<DnsServer> {
        try {
            val manager = getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            val candidates = linkedSetOf<Network>().apply {
                manager.activeNetwork?.let(::add)
                addAll(manager.allNetworks)
            }

            for (network in candidates) {
                val capabilities = manager.getNetworkCapabilities(network) ?: continue
                if (capabilities.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
                if (!capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)) continue

                val properties = manager.getLinkProperties(network) ?: continue
                // Our own tunnel addresses must never be used as upstream servers.
                val addresses = properties.dnsServers
                    .filterNot {
                        it.isLoopbackAddress ||
                            it.isAnyLocalAddress ||
                            it.hostAddress == DNS_ADDRESS_STRING ||
                            it.hostAddress == "10.215.173.1"
                    }
                if (addresses.isNotEmpty()) {
                    return addresses.map { DnsServer(it, network) }
                }
            }
        } catch (_: Exception) {
        }

        // Reached when no network qualifies or a lookup throws; these servers carry no network.
        return FALLBACK_DNS_SERVERS.map { DnsServer(InetAddress.getByName(it), null) }
    }

    private fun unregisterNetworkCallback() {
        val callback = networkCallback ?: return
        networkCallback = null
        try {
            val cm =
                getSystemService(CONNECTIVITY_SERVICE) as ConnectivityManager
            cm.unregisterNetworkCallback(callback)
        } catch (_: Exception) {
        }
    }

    /**
     * FLAG_IMMUTABLE is required for PendingIntents on newer Android releases; UPDATE_CURRENT
     * refreshes any existing intent with the same request code.
     */
    private fun createConfigIntent(): PendingIntent? {
        return try {
            val intent = Intent(this, MainActivity::class.java).addFlags(
                Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_NEW_TASK
            )
            PendingIntent.getActivity(
                this,
                7201,
                intent,
                PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT
            )
        } catch (_: Exception) {
            null
        }
    }

    private fun closeQuietly(descriptor: ParcelFileDescriptor?) {
        try {
            descriptor?.close()
        } catch (_: Exception) {
        }
    }

    private class DnsServer(val address: InetAddress, val network: Network?)

    /**
     * Expiry is an absolute wall-clock time in milliseconds, compared against
     * System.currentTimeMillis.
     */
    private class CacheEntry(
        val addresses: List<ByteArray>,
        val ttlSeconds: Int,
        val expiry: Long
    )

    companion object {
        private const val ACTION_START: String = "com.taldetec.webfilter.START"
        private const val ACTION_STOP: String = "com.taldetec.webfilter.STOP"
        private const val ACTION_RELOAD: String = "com.taldetec.webfilter.RELOAD"

        /**
         * The tunnel's fake DNS address; dnsAddressBytes must hold the same four bytes for
         * handlePacket's comparison to match.
         */
        private const val DNS_ADDRESS_STRING = "10.215.173.53"
        /**
         * A little larger than the 1500-byte MTU set on the tunnel.
         */
        private const val TUN_READ_BUFFER_SIZE = 1564
        private val dnsAddressBytes = byteArrayOf(10, 215.toByte(), 173.toByte(), 53)
        private val FALLBACK_DNS_SERVERS = listOf(
            "9.9.9.9",
            "1.1.1.1"
        )

        /**
         * Static, so the companion's status checks work without binding to the service.
         */
        @Volatile
        private var running = false
        @Volatile
        private var connected = false

        fun isRunning(): Boolean = running

        fun isConnected(): Boolean = connected

        fun start(context: Context): Boolean = sendServiceAction(context, ACTION_START)

        fun stop(context: Context): Boolean = sendServiceAction(context, ACTION_STOP)

        fun reload(context: Context): Boolean = sendServiceAction(context, ACTION_RELOAD)

        /**
         * startService returns a non-null component name when the service was found; an exception,
         * such as a refused background start, yields false.
         */
        private fun sendServiceAction(context: Context, action: String): Boolean {
            return try {
                context.startService(
                    Intent(context, GuardianWebFilterVpnService::class.java).setAction(action)
                ) != null
            } catch (_: Exception) {
                false
            }
        }
    }
}
