/*
 * Links this device to an owner account service and keeps it in step: sign-in or manual
 * configuration stores a device credential in a SyncConfig, and syncWork pushes local orders,
 * pulls other devices' orders, plan, profile and events, and settles the menu. Public operations
 * that change the config hold one Mutex and persist through save, which also refreshes the events
 * flow and the diagnostics owner. Two background loops poll, one syncing every minute and one
 * checking a pending QR payment every 15 seconds. state, qr and events are StateFlows for the UI.
 */
package com.talveto.pos.owner

import android.content.Context
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.util.AtomicFile
import com.talveto.pos.core.AppResult
import com.talveto.pos.core.appJson
import com.talveto.pos.domain.model.DeviceRole
import com.talveto.pos.domain.model.MenuTransfer
import com.talveto.pos.domain.model.NewOrderDraft
import com.talveto.pos.domain.model.Order
import com.talveto.pos.domain.model.OrderItem
import com.talveto.pos.domain.model.OrderStatus
import com.talveto.pos.domain.model.PaymentMethod
import com.talveto.pos.domain.model.RecordedPayment
import com.talveto.pos.domain.model.checkedTotal
import com.talveto.pos.domain.model.estimatedCost
import com.talveto.pos.domain.model.stockUsage
import com.talveto.pos.domain.model.validatePayments
import com.talveto.pos.domain.model.validationError
import com.talveto.pos.domain.repository.CatalogRepository
import com.talveto.pos.domain.repository.OrderRepository
import com.talveto.pos.domain.repository.SettingsRepository
import com.talveto.pos.network.protocol.BusinessLink
import com.talveto.pos.security.DevicePrivateFile
import com.talveto.pos.security.OwnerAccess
import dagger.hilt.android.qualifiers.ApplicationContext
import java.io.ByteArrayOutputStream
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.util.UUID
import javax.inject.Inject
import javax.inject.Singleton
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put

/**
 * Three-way comparison with the acknowledged menu as common base. With base A: local A and remote
 * B gives RECEIVE, local B and remote A gives PUBLISH, local B and remote C gives CONFLICT. Equal
 * local and remote win first. A null base can only give ACKNOWLEDGE or CONFLICT.
 */
fun menuSyncAction(
    local: MenuTransfer,
    remote: MenuTransfer,
    acknowledged: MenuTransfer?,
): MenuSyncAction =
    when {
        local == remote -> MenuSyncAction.ACKNOWLEDGE
        acknowledged == local -> MenuSyncAction.RECEIVE
        acknowledged == remote -> MenuSyncAction.PUBLISH
        else -> MenuSyncAction.CONFLICT
    }

@Singleton
class OwnerSync @Inject constructor(
    @ApplicationContext private val context: Context,
    private val orders: OrderRepository,
    private val catalog: CatalogRepository,
    private val settings: SettingsRepository,
    private val access: OwnerAccess
) {
    /**
     * Legacy plain-file location, read only by loadConfig to migrate an old config, after which it
     * is deleted.
     */
    private val file = AtomicFile(File(context.noBackupFilesDir, "owner-sync.json"))
    private val privateFile = DevicePrivateFile(context, "owner-sync.v1", "stallumi.owner-sync.v1", "stallumi-owner-sync-v1")
    private val mutex = Mutex()
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    /**
     * Set only by loadConfig. While non-null, save throws and syncWork, signIn and localBusiness
     * refuse, so files needing recovery are not overwritten. It is declared before config so its
     * own initializer runs before loadConfig can assign it.
     */
    private var storageError: String? = null
    /**
     * Replaced only by save after the file write succeeds; Volatile so the polling coroutines read
     * the latest value without taking the mutex.
     */
    @Volatile private var config = loadConfig()
    /**
     * Declared after config because currentState and the other flows read it during construction.
     */
    private val _state = MutableStateFlow(currentState())
    val state = _state.asStateFlow()
    private val _qr = MutableStateFlow(QrPaymentState(config.pendingQr))
    val qr = _qr.asStateFlow()
    private val _events = MutableStateFlow(config.events)
    val events = _events.asStateFlow()

    init {
        ClientDiagnostics.setOwner(context, config.ownerId)
        // Syncs at once on start, then every 60,000 ms; the enabled flag is re-read each round, so
        // toggling it needs no restart of the loop.
        scope.launch { while (isActive) { if (config.enabled) sync(); delay(60_000) } }
        scope.launch { while (isActive) {
            // Waits first, then checks only while an attempt is pending and qr holds a payment
            // URL, which startQr sets from the provider reply. Errors are swallowed because
            // checkQr updates qr and then rethrows.
            delay(15_000)
            if (config.enabled && config.pendingQr != null && _qr.value.url != null) runCatching { checkQr() }
        } }
    }

    private fun loadConfig(): SyncConfig {
        return try {
            // The device-private copy wins; otherwise a legacy file, or its .bak backup that
            // AtomicFile restores on read, is parsed and migrated. With neither, defaults are
            // used.
            val loaded = privateFile.read()?.let { appJson.decodeFromString(SyncConfig.serializer(), it) }
                ?: if (file.baseFile.exists() || File(file.baseFile.path + ".bak").exists())
                    file.openRead().bufferedReader().use { it.readText() }.let { text ->
                        // Move the legacy plain file into device-private storage.
                        appJson.decodeFromString(SyncConfig.serializer(), text)
                            .also { privateFile.write(text); file.delete() }
                    }
                else SyncConfig()
            // Stored URLs are canonicalized on load and written back only when canonicalizing
            // changed them.
            val normalized = loaded.copy(url = AccountPolicy.canonicalOrigin(loaded.url))
            if (normalized != loaded) privateFile.write(appJson.encodeToString(SyncConfig.serializer(), normalized))
            normalized
        } catch (e: Exception) {
            storageError = "Account data needs recovery. Existing files were kept; local trading remains available."
            SyncConfig()
        }
    }

    /**
     * busy is always false here and lastSuccess stays null unless passed; a null message falls
     * back to the storage error.
     */
    private fun currentState(message: String? = null, success: Long? = null) =
        OwnerSyncState(config.url, config.enabled, lastSuccess = success, revision = config.revision,
            message = message ?: storageError, username = config.username, business = config.business,
            welcomeSeen = config.welcomeSeen, plan = config.plan,
            onboardingComplete = config.onboardingComplete, ownerId = config.ownerId)

    fun localBusiness(): BusinessLink {
        check(storageError == null) { "Recover this device's account before pairing." }
        // An unlinked device reports an empty origin together with its empty owner id.
        return BusinessLink(config.ownerId, if (config.ownerId.isBlank()) "" else AccountPolicy.canonicalOrigin(config.url))
    }

    suspend fun registrationPolicy(url: String): RegistrationPolicy = withContext(Dispatchers.IO) {
        val origin = AccountPolicy.origin(url, preview = false)
        val config = AccountTransport(context, origin).request("/api/signup-config")
        RegistrationPolicy(
            mfaRequired = config["mfaRequired"]?.jsonPrimitive?.booleanOrNull != false,
            emailRequired = config["mode"]?.jsonPrimitive?.content == "email-verified",
            invitationRequired = config["mode"]?.jsonPrimitive?.content == "invited-pilot",
            enabled = config["enabled"]?.jsonPrimitive?.booleanOrNull == true
        )
    }

    suspend fun requestEmailCode(url: String, email: String): String = withContext(Dispatchers.IO) {
        AccountTransport(context, AccountPolicy.origin(url, preview = false)).request(
            "/api/signup-email",
            buildJsonObject { put("email", email.trim()) }
        )["challenge"]!!.jsonPrimitive.content
    }

    suspend fun signOut() = withContext(Dispatchers.IO) { mutex.withLock {
        access.requireOwner()
        check(config.pendingQr == null) { "Resolve the pending QR payment before signing out." }
        // The server logout runs first, so if it throws the local token and linked state are kept.
        if (config.token.isNotBlank()) AccountTransport(context, config.url).request("/api/device-logout", buildJsonObject {}, config.token)
        // Owner id, origin and menu base are kept, so a later signIn must use the same origin.
        save(config.copy(token = "", enabled = false, username = "", welcomeSeen = false))
        _state.value = currentState("Signed out on this tablet. Your saved menu and sales are kept.")
    } }

    private fun save(value: SyncConfig) {
        // The file is written before config changes, so a failed write leaves memory and disk on
        // the old value; setOwner clears queued diagnostics whenever the owner id changes.
        storageError?.let { error(it) }
        privateFile.write(appJson.encodeToString(SyncConfig.serializer(), value))
        config = value
        ClientDiagnostics.setOwner(context, value.ownerId)
        _events.value = value.events
    }

    suspend fun finishOnboarding() = withContext(Dispatchers.IO) { mutex.withLock {
        save(config.copy(onboardingComplete = true)); _state.value = currentState()
    }.also { if (config.enabled) sync() } }

    suspend fun continueOffline() = withContext(Dispatchers.IO) { mutex.withLock {
        // With a storage error, the welcome flag is set only in the visible state, since save
        // would throw.
        if (storageError != null) { _state.value = currentState().copy(welcomeSeen = true) } else {
            save(config.copy(welcomeSeen = true)); _state.value = currentState()
        }
    } }

    suspend fun signIn(
        url: String,
        username: String,
        password: String,
        otp: String,
        business: String?,
        deviceName: String,
        invitation: String = "",
        mfaSecret: String = "",
        email: String = "",
        challenge: String = "",
        emailCode: String = ""
    ) = withContext(Dispatchers.IO) { mutex.withLock {
        access.requireOwner()
        storageError?.let { error(it) }
        check(config.pendingQr == null) { "Resolve the pending QR payment before linking an account." }
        val origin = AccountPolicy.origin(url, preview = false)
        // An already linked business may only sign in at its stored origin.
        require(config.ownerId.isEmpty() || config.url == origin) { "Use this business's existing account service address." }
        // A token with no owner id comes from configure; such a device is not moved onto an
        // account here.
        require(config.token.isEmpty() || config.ownerId.isNotEmpty()) {
            "This device already has a manual owner connection. Keep that connection; account migration needs review."
        }
        val transport = AccountTransport(context, origin)
        // A non-null business name means signup; which extra fields are sent depends on the
        // server's current mode.
        val signup = business?.let {
            require(config.ownerId.isEmpty()) { "This tablet is already linked. Sign in to its existing business." }
            val signupConfig = transport.request("/api/signup-config")
            val mode = signupConfig["mode"]?.jsonPrimitive?.content
            transport.request("/api/signup", buildJsonObject {
                put("username", username.trim())
                put("password", password)
                put("business", it.trim())
                if (mode == "invited-pilot") {
                    put("invitation", invitation.trim())
                    if (signupConfig["mfaRequired"]?.jsonPrimitive?.booleanOrNull != false) {
                        put("mfaSecret", mfaSecret); put("otp", otp.trim())
                    }
                }
                if (mode == "email-verified") {
                    put("email", email.trim())
                    put("challenge", challenge)
                    put("emailCode", emailCode.trim())
                }
            })
        }
        // A signup reply that already carries a token is used directly; otherwise the same
        // credentials log in.
        val auth = signup?.takeIf { it.containsKey("token") } ?: transport.request("/api/login", buildJsonObject {
            put("username", username.trim())
            put("password", password)
            put("otp", otp.trim())
        })
        val sessionToken = requireNotNull(auth["token"]?.jsonPrimitive?.contentOrNull) { "Sign-in response is missing a session." }
        try {
            // The session token authorizes only this link call; expectedOwnerId is empty on a
            // first link.
            val link = transport.request("/api/account-link", buildJsonObject {
                put("name", deviceName.trim())
                put("expectedOwnerId", config.ownerId)
            }, sessionToken)
            val ownerIdentity = requireNotNull(link["ownerId"]?.jsonPrimitive?.contentOrNull)
            // The returned owner id is passed to requireSameBusiness together with the stored
            // origin and owner before anything is saved.
            AccountPolicy.requireSameBusiness(config.url, config.ownerId, origin, ownerIdentity)
            val deviceToken = requireNotNull(link["token"]?.jsonPrimitive?.contentOrNull)
            // Credentials shorter than 32 characters are rejected before the config changes.
            require(deviceToken.length >= 32) { "Invalid device credential." }
            val linkedBusiness = requireNotNull(link["business"]?.jsonPrimitive?.contentOrNull)
            val menu = catalog.exportMenu()
            save(config.copy(
                url = origin,
                token = deviceToken,
                acknowledged = if (config.ownerId.isBlank() && menu.menu.products.isEmpty() && menu.menu.categories.isEmpty()) menu else config.acknowledged,
                enabled = true,
                ownerId = ownerIdentity,
                username = link["username"]?.jsonPrimitive?.content.orEmpty(),
                business = linkedBusiness,
                welcomeSeen = true,
                onboardingComplete = config.onboardingComplete || link["onboardingComplete"]?.jsonPrimitive?.booleanOrNull == true
            ))
            // The business name reaches settings only after the linked config is saved.
            settings.update { it.copy(businessName = linkedBusiness) }
            _state.value = currentState("Account linked. Choose this device's role; sync runs when the account service is reachable.")
        } finally {
            // The sign-in session is only needed for linking; the device keeps its own credential.
            runCatching { transport.request("/api/logout", buildJsonObject {}, sessionToken) }
        }
    }.also { if (settings.current().role != DeviceRole.UNSET) sync() } }

    suspend fun configure(url: String, token: String, enabled: Boolean) = withContext(Dispatchers.IO) { mutex.withLock {
        access.requireOwner()
        // Manual link with a pasted credential; the origin must be bare HTTPS with no path, query,
        // fragment or user info.
        val origin = AccountPolicy.canonicalOrigin(url)
        val uri = URL(origin)
        require(uri.userInfo == null && uri.query == null && uri.ref == null && uri.path.isEmpty()) {
            "Use the service origin only, without a path or embedded password."
        }
        require(uri.protocol == "https") { "Use an HTTPS service URL." }
        // A blank token reuses the stored one only for the same origin. Example: stored origin,
        // blank token, enabled false gives the stored token, so only enabled changes.
        val nextToken = token.trim().ifBlank { if (origin == config.url) config.token else "" }
        // For an account-linked business, only the enabled flag can change through this path.
        require(config.ownerId.isBlank() || (origin == config.url && nextToken == config.token)) {
            "Use account sign-in to reconnect this business; changing its identity could mix sales."
        }
        require(nextToken.length >= 32) { "Enter the device credential generated by the owner service." }
        require(config.pendingQr == null || (origin == config.url && nextToken == config.token)) {
            "Resolve the pending QR payment before switching accounts."
        }
        // A different origin or token starts a new SyncConfig, so every other field returns to its
        // default.
        save(
            if (origin == config.url && nextToken == config.token) config.copy(enabled = enabled)
            else SyncConfig(origin, nextToken, enabled = enabled)
        )
        _state.value = currentState()
    } }

    suspend fun sync() = withContext(Dispatchers.IO) {
        syncWork()
    }

    /**
     * One owner sync: uploads every local order page by page (the first page also carries this
     * sales tablet's menu while no owner revision is applied), takes the other devices' orders,
     * plan, profile and trading events from the reply, then settles the menu. Failures end as a
     * message, never as an exception, because the polling loop and "Sync now" do not catch.
     */
    private suspend fun syncWork() = mutex.withLock {
        // Returns without touching state when disabled, unlinked or awaiting storage recovery.
        if (!config.enabled || config.token.isBlank() || storageError != null) return@withLock
        _state.value = _state.value.copy(busy = true)
        try {
            val isHost = settings.current().role == DeviceRole.CASHIER_HOST
            // Captured before any upload; RECEIVE passes this value, not the current menu, to
            // applyOwnerPublication.
            val expectedMenu = catalog.menu.value
            val local = catalog.exportMenu()
            var rejected = 0
            var afterId = ""
            var reply: SyncReply
            // A page of exactly 100 orders asks for more after its last id: 100 then 0 orders
            // sends two requests, the second with an empty list. Only the last reply is kept.
            do {
                val page = orders.syncPage(afterId)
                reply = request(Upload(
                    page,
                    initialMenu = local.takeIf { isHost && config.revision == 0 && afterId.isEmpty() },
                    appliedRevision = config.revision,
                    onboardingComplete = config.onboardingComplete,
                    allowForeignOrderSkip = true,
                ))
                rejected += reply.rejectedOrderIds.size
                afterId = page.lastOrNull()?.id.orEmpty()
            } while (page.size == 100)
            // Orders from the account's other devices come down in pages after the upload reply.
            var skipped = 0
            // Downloads start from the final upload reply and follow nextOrderId until the server
            // omits it; failed upserts are counted, not thrown.
            var download = reply
            while (true) {
                download.orders.forEach { if (orders.upsertFromRemote(it) is AppResult.Failure) skipped++ }
                val next = download.nextOrderId ?: break
                download = send("/api/device-orders", appJson.encodeToString(Download.serializer(), Download(next)))
            }
            // The owner's profile replaces the business name and logo only when it is newer.
            val profile = reply.profile?.takeIf { it.revision > config.profileRevision }
            if (profile != null) settings.update { it.copy(businessName = profile.business, businessLogo = profile.logo) }
            // Plan and business keep their old values when the reply has none; events always take
            // the reply's list.
            save(config.copy(
                plan = reply.plan ?: config.plan,
                events = reply.events,
                onboardingComplete = config.onboardingComplete || reply.onboardingComplete,
                profileRevision = profile?.revision ?: config.profileRevision,
                business = profile?.business ?: config.business,
            ))
            var conflict: String? = null
            val remote = reply.transfer
            // Only the sales tablet edits the menu; other devices keep the owner menu as standby.
            if (remote != null && !isHost) catalog.receiveStandby(remote)
            else if (remote != null) when (menuSyncAction(local, remote, config.acknowledged)) {
                // Menus already match, so only the base and the reply's revision are recorded.
                MenuSyncAction.ACKNOWLEDGE -> save(config.copy(revision = reply.revision, acknowledged = local))
                MenuSyncAction.RECEIVE -> {
                    catalog.applyOwnerPublication(expectedMenu, remote)
                    // The base is re-exported after applying rather than copied from the remote
                    // transfer.
                    save(config.copy(revision = reply.revision, acknowledged = catalog.exportMenu()))
                }
                MenuSyncAction.PUBLISH -> {
                    // The owner's current revision goes with the publish; the revision in the
                    // publish reply is stored.
                    val published = send("/api/device-publish", appJson.encodeToString(Publish.serializer(), Publish(reply.revision, local)))
                    save(config.copy(revision = published.revision, acknowledged = local))
                }
                // Revision and base stay untouched, so every sync reports this again until
                // resolveMenu settles it.
                MenuSyncAction.CONFLICT -> conflict =
                    "This tablet’s menu and the owner’s published menu both changed. Choose which menu to keep."
            }
            // Each code is removed only after its send succeeds; a failed send jumps to the catch
            // and leaves the rest queued.
            ClientDiagnostics.pending(context, config.ownerId).forEach { (code, version) ->
                send("/api/device-diagnostics", buildJsonObject { put("code", code); put("version", version) }.toString())
                ClientDiagnostics.delivered(context, config.ownerId, code, version)
            }
            val notes = listOfNotNull(
                conflict,
                "$rejected orders were refused by the owner service.".takeIf { rejected > 0 },
                "$skipped orders from other devices could not be saved.".takeIf { skipped > 0 },
            )
            // currentState clears busy and stamps lastSuccess. Example: 2 rejected, 0 skipped and
            // no conflict gives "2 orders were refused by the owner service."
            _state.value = currentState(notes.joinToString(" ").ifEmpty { null }, success = System.currentTimeMillis())
        } catch (e: CancellationException) {
            _state.value = _state.value.copy(busy = false)
            throw e
        } catch (e: Exception) {
            ClientDiagnostics.record(context, "sync_failed")
            // Other failures are recorded as sync_failed and shown as a message rather than
            // thrown.
            _state.value = _state.value.copy(busy = false, message = "Sync failed: ${e.message}")
        }
    }

    suspend fun resolveMenu(useTablet: Boolean) = withContext(Dispatchers.IO) { mutex.withLock {
        access.requireOwner()
        require(settings.current().role == DeviceRole.CASHIER_HOST) {
            "Resolve the editable menu on the sales tablet."
        }
        val expectedMenu = catalog.menu.value
        var local = catalog.exportMenu()
        // Fails if the menu changed between reading it and exporting it.
        check(catalog.menu.value == expectedMenu) { "Menu changed; review again." }
        // An empty upload fetches the owner's revision and transfer without sending orders.
        val owner = request(Upload(emptyList()))
        // Keeping the tablet publishes it at the owner's revision and stores the publish reply's
        // revision; keeping the owner's applies its transfer and stores the re-exported menu at
        // the owner's revision.
        val acknowledged = if (useTablet) {
            // The owner check is repeated just before each change to the server or the catalog.
            access.requireOwner()
            Publish(owner.revision, local).let { send("/api/device-publish", appJson.encodeToString(Publish.serializer(), it)) }
        } else {
            val published = requireNotNull(owner.transfer) { "No owner menu is published." }
            access.requireOwner()
            catalog.applyOwnerPublication(expectedMenu, published)
            local = catalog.exportMenu()
            owner
        }
        save(config.copy(revision = acknowledged.revision, acknowledged = local))
        _state.value = _state.value.copy(revision = acknowledged.revision, message = "Menu choice saved. Sales history is unchanged.")
    } }

    suspend fun startQr(draft: NewOrderDraft?) = withContext(Dispatchers.IO) { mutex.withLock {
        check(config.enabled && config.url.isNotBlank()) { "Configure Owner sync and the payment provider first." }
        _qr.value = _qr.value.copy(busy = true, message = null)
        try {
            // A persisted attempt is reused, so a retry starts the same order again rather than a
            // second payment; the checks below apply only to a new attempt.
            val pending = config.pendingQr ?: run {
                check(config.plan.allows("qr_payments")) { "Stally Pro is needed to start integrated QR payments. Cash and your separate card terminal remain available." }
                check(send("/api/device-payment-config", "{}").qrEnabled) { "The owner has not configured a QR payment provider." }
                requireNotNull(draft) { "No pending payment." }
                draft.validationError()?.let { error(it) }
                require(draft.paymentMethod == PaymentMethod.MOBILE)
                val id = UUID.randomUUID().toString()
                val now = System.currentTimeMillis()
                // A device id is generated once and persisted; an existing id is written back
                // unchanged.
                val deviceId = settings.current().deviceId.ifBlank { UUID.randomUUID().toString() }.also {
                    settings.update { old -> old.copy(deviceId = it) }
                }
                Order(
                    id = id,
                    orderNumber = (now / 1000).toInt(),
                    createdAt = now,
                    updatedAt = now,
                    status = OrderStatus.NEW,
                    paymentMethod = PaymentMethod.MOBILE,
                    payment = RecordedPayment(
                        id = UUID.randomUUID().toString(),
                        amount = draft.checkedTotal(),
                        method = PaymentMethod.MOBILE,
                        recordedAt = now,
                        deviceId = deviceId,
                        estimatedCost = draft.estimatedCost(),
                        stockUsage = draft.stockUsage(),
                        stockComplete = draft.items.all { it.stockUsage != null && it.modifiers.isEmpty() },
                        eventId = draft.eventId,
                        kitchenRoutes = draft.items.mapNotNull { it.kitchenRoute }.distinct(),
                        receiptToken = UUID.randomUUID().toString().replace("-", "") + UUID.randomUUID().toString().replace("-", ""),
                        tip = draft.tip
                    ),
                    items = draft.items.map {
                        OrderItem(
                            id = UUID.randomUUID().toString(),
                            orderId = id,
                            productId = it.productId,
                            name = it.name,
                            quantity = it.quantity,
                            unitPrice = it.unitPrice,
                            modifiers = it.modifiers
                        )
                    },
                    discount = draft.discount,
                    note = draft.note
                ).also {
                    // Validated and saved as pendingQr before the provider is contacted, so any
                    // later failure leaves the attempt for checkQr or a retry.
                    it.validatePayments()
                    save(config.copy(pendingQr = it))
                }
            }
            _qr.value = QrPaymentState(pending, busy = true)
            val started = send("/api/device-payment-start", appJson.encodeToString(PaymentStart.serializer(), PaymentStart(pending)))
            _qr.value = QrPaymentState(pending, started.url, message = "Awaiting payment. Check this attempt before taking another payment.")
        } catch (e: Exception) {
            // Shows the persisted attempt, which is null if the failure came before it was saved,
            // then rethrows.
            _qr.value = QrPaymentState(config.pendingQr, message = "Payment is not confirmed: ${e.message}. The attempt is retained for recovery.")
            throw e
        }
    } }

    suspend fun checkQr(): Order? = withContext(Dispatchers.IO) { mutex.withLock {
        // Returns null when no attempt is pending.
        val pending = config.pendingQr ?: return@withContext null
        _qr.value = _qr.value.copy(busy = true)
        try {
            val checked = send("/api/device-payment-check", appJson.encodeToString(PaymentCheck.serializer(), PaymentCheck(pending.id)))
            // Any state other than "paid", or a reply without an order, keeps the attempt pending.
            if (checked.state != "paid" || checked.order == null) {
                _qr.value = _qr.value.copy(busy = false, message = "Still awaiting verified payment. Do not charge again.")
                return@withContext null
            }
            when (val saved = orders.upsertFromRemote(checked.order)) {
                is AppResult.Failure -> error(saved.error.message)
                is AppResult.Success -> {
                    save(config.copy(pendingQr = null))
                    _qr.value = QrPaymentState(paid = checked.order, message = "Payment verified and order saved.")
                    checked.order
                }
            }
        } catch (e: Exception) {
            _qr.value = _qr.value.copy(busy = false, message = "Status uncertain: ${e.message}. Retry the same payment check.")
            throw e
        }
    } }

    /**
     * Null unless the order has a receipt token and sync is enabled over HTTPS; the order id rides
     * in the URL fragment, which browsers do not send to the server.
     */
    fun receiptUrl(order: Order): String? = order.payment?.receiptToken
        ?.takeIf { config.enabled && config.url.startsWith("https://") }
        ?.let { token -> "${config.url}/r/$token#${order.id}" }

    suspend fun prepareReceipt(order: Order): String = withContext(Dispatchers.IO) { mutex.withLock {
        val url = receiptUrl(order)
            ?: error("Sign in to share an online receipt. You can still print or show this ticket.")
        // Uploads just this order so the service holds it before the link is shared; a failure
        // throws and returns no URL.
        request(Upload(listOf(order), appliedRevision = config.revision))
        url
    } }

    private fun request(upload: Upload) =
        send("/api/sync", appJson.encodeToString(Upload.serializer(), upload))

    private fun send(path: String, body: String): SyncReply {
        // Every call carries the stored device token as a bearer credential and must return 200
        // with a SyncReply body.
        val url = URL(config.url + path)
        val connectivity = context.getSystemService(ConnectivityManager::class.java)!!
        // Prefers the first network that is both internet-capable and validated, otherwise the
        // default route.
        val open = connectivity.allNetworks.firstOrNull { network ->
            connectivity.getNetworkCapabilities(network)?.let {
                it.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) &&
                    it.hasCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED)
            } == true
        }?.openConnection(url) ?: url.openConnection()
        return (open as HttpURLConnection).run {
            try {
                // Redirects are not followed, so a 3xx response ends in the non-200 error branch.
                instanceFollowRedirects = false
                connectTimeout = 10_000
                readTimeout = 20_000
                requestMethod = "POST"
                doOutput = true
                setRequestProperty("Content-Type", "application/json")
                setRequestProperty("Authorization", "Bearer ${config.token}")
                setRequestProperty("X-Stally-Version", "1.9.8-stally-beta-standalone")
                setRequestProperty("X-Stally-Code", "29")
                val payload = body.toByteArray(Charsets.UTF_8)
                // The body is limited to 24 MiB (25,165,824 bytes) and sent with a fixed length.
                require(payload.size <= 24 * 1024 * 1024) { "Sync page too large" }
                setFixedLengthStreamingMode(payload.size)
                outputStream.use { it.write(payload) }
                if (responseCode != 200) {
                    // Read at most 4 KiB of the error body to extract the server's message.
                    val serverMessage = errorStream?.use { source ->
                        val bytes = ByteArrayOutputStream()
                        val buffer = ByteArray(1024)
                        // Stops at 4,096 bytes: after 3,500 bytes, the next read asks for at most
                        // 596.
                        while (bytes.size() < 4096) {
                            val count = source.read(buffer, 0, minOf(buffer.size, 4096 - bytes.size()))
                            if (count < 0) break
                            bytes.write(buffer, 0, count)
                        }
                        runCatching {
                            appJson.parseToJsonElement(bytes.toString(Charsets.UTF_8.name()))
                                .jsonObject["error"]?.jsonPrimitive?.content?.take(300)
                        }.getOrNull()
                    }
                    // A 401 always maps to the re-sign-in message; otherwise the server's error
                    // text, cut to 300 characters, or a message with the status code.
                    error(
                        if (responseCode == 401) "Sign in again to reconnect this device."
                        else serverMessage ?: "Server returned $responseCode; retry sync shortly."
                    )
                }
                val response = ByteArrayOutputStream()
                inputStream.use { input ->
                    val buffer = ByteArray(8192)
                    while (true) {
                        val read = input.read(buffer)
                        if (read < 0) break
                        // The reply has the same 24 MiB limit; a larger body throws before it is
                        // parsed.
                        require(response.size() + read <= 24 * 1024 * 1024)
                        response.write(buffer, 0, read)
                    }
                }
                appJson.decodeFromString(SyncReply.serializer(), response.toString(Charsets.UTF_8.name()))
            } finally {
                // The connection is closed on success and on every failure.
                disconnect()
            }
        }
    }
}
