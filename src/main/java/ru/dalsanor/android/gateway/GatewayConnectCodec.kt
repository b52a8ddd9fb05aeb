/*
 * Builds the one-line JSON CONNECT request for the gateway and classifies the gateway's one-line
 * reply. The JSON is assembled by hand, so every string field is trimmed and escaped before
 * quoting. The trailing newline lets the gateway read the request as a single line.
 */
package ru.dalsanor.android.gateway

object GatewayConnectCodec {
    const val PROTOCOL_VERSION = 1

    fun encodeConnectRequest(
        sessionId: String,
        token: String,
        host: String,
        port: Int,
    ): ByteArray {
        // These checks run on the untrimmed values and throw IllegalArgumentException before
        // anything is built. The JSON then receives the trimmed values.
        require(sessionId.isNotBlank())
        require(token.isNotBlank())
        require(host.isNotBlank())
        require(port in 1..65535)
        val line = buildString {
            append('{')
            append("\"v\":").append(PROTOCOL_VERSION).append(',')
            append("\"sessionId\":\"").append(sessionId.trim().jsonEscape()).append("\",")
            append("\"token\":\"").append(token.trim().jsonEscape()).append("\",")
            append("\"host\":\"").append(host.trim().jsonEscape()).append("\",")
            append("\"port\":").append(port)
            append('}')
            append('\n')
        }
        return line.toByteArray(Charsets.UTF_8)
    }

    fun isOkLine(line: String): Boolean = line.trim() == "OK"

    /**
     * Any reply starting with ERR counts, including "ERR auth" and "ERRX".
     */
    fun isErrLine(line: String): Boolean = line.trim().startsWith("ERR")

    /**
     * Escapes backslash and quote so a value cannot end its string early. Escapes LF, CR and tab
     * so the request stays on one line; for example, a"b becomes a\"b.
     */
    private fun String.jsonEscape(): String = buildString(length) {
        for (ch in this@jsonEscape) {
            when (ch) {
                '\\' -> append("\\\\")
                '"' -> append("\\\"")
                '\n' -> append("\\n")
                '\r' -> append("\\r")
                '\t' -> append("\\t")
                else -> append(ch)
            }
        }
    }
}
