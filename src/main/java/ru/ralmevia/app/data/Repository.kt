/*
 * Runs the app's server flows: a device login that is polled until confirmed, price quotes,
 * submitting operations and retry-safe mutations. In-progress state is kept in the Vault so it
 * survives a restart. The "login" record holds the session id, poll token and verifier until the
 * exchange replaces it with "session". submit writes "pending_operation" before posting so that
 * recover can later look it up or resend it. Both share submitLock, and finished operations are
 * cached under "jobs" by id.
 */
package ru.ralmevia.app.data

import java.util.UUID
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import org.json.JSONObject
import ru.ralmevia.app.domain.Rules
import ru.ralmevia.app.model.ApiException
import ru.ralmevia.app.model.copyJson
import ru.ralmevia.app.model.obj
import ru.ralmevia.app.model.str

class Repository(val api: ApiClient, val vault: Vault) {
    suspend fun startLogin(): JSONObject {
        val verifier = Rules.verifier()
        val body = obj(
            "code_challenge" to Rules.challenge(verifier),
            "code_challenge_method" to "S256",
            "device_label" to "Android"
        )
        // No session exists yet, so the call is unauthenticated and takes a fresh idempotency key.
        val value = api.call("POST", "auth/login-sessions", body, auth = false, key = UUID.randomUUID().toString())
        // checkLogin reads both fields later, so a response missing either fails here before
        // anything is stored.
        require(value.str("session_id").isNotBlank() && value.str("poll_token").isNotBlank())
        withContext(Dispatchers.IO) {
            // The verifier is stored next to the response because only the exchange step sends it,
            // proving this device started the login.
            vault.edit { it.put("login", value.copyJson().put("code_verifier", verifier)) }
        }
        return value
    }

    suspend fun checkLogin(): Boolean {
        val pending = withContext(Dispatchers.IO) { vault.read().optJSONObject("login") }
            ?: throw IllegalStateException("Создайте ссылку для входа.")
        val id = pending.getString("session_id")
        val status = api.call(
            "POST",
            "auth/login-sessions/$id/status",
            obj("poll_token" to pending.getString("poll_token")),
            auth = false
        )
        // Any state other than the three named ones, such as still waiting, returns false and
        // keeps "login" so the caller can poll again.
        val value = when (status.str("state")) {
            "confirmed" -> api.call(
                "POST",
                "auth/login-sessions/$id/exchange",
                obj(
                    "poll_token" to pending.getString("poll_token"),
                    "code_verifier" to pending.getString("code_verifier")
                ),
                auth = false
            )
            "expired", "rejected" -> throw IllegalStateException("Ссылка устарела или вход отклонён. Создайте новую.")
            else -> return false
        }
        // Both tokens are checked before the vault changes, so a bad exchange response leaves the
        // stored state untouched.
        require(value.str("access_token").isNotBlank() && value.str("refresh_token").isNotBlank())
        withContext(Dispatchers.IO) {
            // The login record is dropped and the session stored in one edit.
            vault.edit {
                it.remove("login")
                it.put("session", value)
            }
        }
        return true
    }

    suspend fun quote(kind: String, input: JSONObject): JSONObject {
        // An unknown kind fails with IllegalArgumentException before any request is made.
        require(kind in Rules.kinds) { "Обновите приложение для этой функции." }
        return api.call(
            "POST",
            "quotes",
            obj("kind" to kind, "input" to input),
            key = UUID.randomUUID().toString()
        )
    }

    private val submitLock = Mutex()

    /**
     * The lock keeps submit and recover from working on the single pending slot at the same time.
     */
    suspend fun submit(quote: JSONObject): JSONObject = submitLock.withLock {
        check(Rules.quoteValid(quote)) { "Цена устарела. Рассчитайте заново." }
        val intent = obj("quote_id" to quote.getString("quote_id"), "client_operation_id" to UUID.randomUUID().toString())
        withContext(Dispatchers.IO) {
            vault.edit {
                // Only one operation may be pending, so an unresolved earlier one must go through
                // recover first.
                check(!it.has("pending_operation")) { "Сначала восстановите предыдущий запрос." }
                it.put("pending_operation", intent)
            }
        }
        postPending(intent)
    }

    private suspend fun postPending(intent: JSONObject): JSONObject {
        // The client operation id doubles as the idempotency key, so a resend from recover reuses
        // the same key.
        val value = api.call("POST", "operations", intent, key = intent.getString("client_operation_id"))
        rememberOperation(value)
        // The pending record is removed only after a successful post. If the call throws, it stays
        // for recover.
        withContext(Dispatchers.IO) { vault.edit { it.remove("pending_operation") } }
        return value
    }

    // Resolves a stored pending operation: looks it up on the server, resends it if unknown.
    suspend fun recover(): JSONObject? = submitLock.withLock {
        val intent = withContext(Dispatchers.IO) { vault.read().optJSONObject("pending_operation") } ?: return@withLock null
        try {
            // If the server already has the operation, it is cached and the pending record is
            // cleared.
            api.call("GET", "operations/by-client-id/${intent.getString("client_operation_id")}")
                .also {
                    rememberOperation(it)
                    withContext(Dispatchers.IO) { vault.edit { values -> values.remove("pending_operation") } }
                }
        } catch (problem: ApiException) {
            // Only a 404 leads to a resend. Any other error is rethrown and leaves the record in
            // place.
            if (problem.status != 404) throw problem
            try {
                postPending(intent)
            } catch (problem: ApiException) {
                // These codes mean a resend cannot succeed, so the record is dropped. Other
                // failures keep it, and the error is rethrown either way.
                if (problem.code in setOf("QUOTE_EXPIRED", "QUOTE_INVALID", "INSUFFICIENT_BALANCE")) {
                    withContext(Dispatchers.IO) { vault.edit { it.remove("pending_operation") } }
                }
                throw problem
            }
        }
    }

    suspend fun rememberOperation(operation: JSONObject) {
        withContext(Dispatchers.IO) {
            val id = operation.getString("id")
            vault.edit {
                // Entries are merged into the "jobs" map, and an entry with the same id is
                // replaced.
                val jobs = it.optJSONObject("jobs") ?: JSONObject()
                jobs.put(id, operation)
                it.put("jobs", jobs)
            }
        }
    }

    suspend fun draft(key: String, input: JSONObject) {
        withContext(Dispatchers.IO) {
            vault.edit {
                val drafts = it.optJSONObject("drafts") ?: JSONObject()
                drafts.put(key, input)
                it.put("drafts", drafts)
            }
        }
    }

    suspend fun mutate(method: String, path: String, body: JSONObject, revision: String? = null): JSONObject {
        // For example, retrying "PATCH|x|{...}" with an identical body gives the same signature
        // and so the same key.
        val signature = "$method|$path|$body"
        // The same request signature reuses its stored idempotency key.
        val key = withContext(Dispatchers.IO) {
            var result = ""
            vault.edit {
                val saved = it.optJSONObject("mutation")
                // There is one slot, so a different signature overwrites it and only the latest
                // mutation keeps its key.
                result = if (saved != null && saved.str("signature") == signature) saved.getString("key") else UUID.randomUUID().toString()
                it.put("mutation", obj("signature" to signature, "key" to result))
            }
            result
        }
        return api.call(method, path, body, key = key, revision = revision).also {
            // The slot is cleared only on success, so a failed call can be retried with its key.
            withContext(Dispatchers.IO) { vault.edit { values -> values.remove("mutation") } }
        }
    }

    suspend fun logout() {
        val refresh = withContext(Dispatchers.IO) { vault.read().optJSONObject("session")?.str("refresh_token") }
        api.call("POST", "auth/logout", obj("refresh_token" to refresh), key = UUID.randomUUID().toString())
        // The vault is wiped only after the logout call returns. If the call throws, local data is
        // kept.
        withContext(Dispatchers.IO) { vault.clear() }
    }
}
