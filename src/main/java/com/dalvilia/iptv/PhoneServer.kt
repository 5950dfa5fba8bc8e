/*
 * Serves a one-page HTML form over plain HTTP on a LAN IPv4 address and a system-chosen port.
 * start opens the socket and runs an accept loop on its own thread, handling one connection at a
 * time. stop closes the socket, which makes accept throw and ends the loop. Every request gets the
 * same form; a POST also has its text field URL-decoded and passed to onText, and the page reports
 * whether onText returned a result. qr renders the returned URL as a black-and-white bitmap.
 */
package com.dalvilia.iptv

import android.graphics.Bitmap
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.qrcode.QRCodeWriter
import java.net.Inet4Address
import java.net.NetworkInterface
import java.net.ServerSocket
import java.net.URLDecoder

/**
 * A small HTTP server on the LAN address: the phone opens its page, pastes the subscription
 * message and posts it; the callback says whether it was understood.
 */
class PhoneServer(private val onText: (String) -> CredParser.Result?) {
    private var socket: ServerSocket? = null

    fun start(): String? {
        val ip = lanAddress() ?: return null
        // Port 0 lets the system choose a free port, which is read back from localPort to build
        // the URL.
        val s = try { ServerSocket(0) } catch (e: Exception) { return null }
        socket = s
        Thread {
            while (!s.isClosed) {
                val c = try { s.accept() } catch (e: Exception) { break }
                // An error on one connection is swallowed so the loop keeps serving. use closes
                // the connection after each reply.
                try { c.use { serve(it) } } catch (e: Exception) {}
            }
        }.start()
        return "http://$ip:${s.localPort}/"
    }

    fun stop() { socket?.close(); socket = null }

    private fun serve(c: java.net.Socket) {
        val input = c.getInputStream().bufferedReader(Charsets.UTF_8)
        val request = input.readLine() ?: return
        var length = 0
        while (true) {
            val h = input.readLine() ?: break
            if (h.isEmpty()) break
            // Headers are read up to the blank line. Only Content-Length is kept, and a missing or
            // unparsable value leaves the body length at 0.
            if (h.lowercase().startsWith("content-length:")) length = h.substringAfter(':').trim().toIntOrNull() ?: 0
        }
        var note = ""
        if (request.startsWith("POST")) {
            // Loops because read may return fewer characters than asked for. End of stream stops
            // early and keeps what has arrived.
            val body = CharArray(length).let { b -> var n = 0
                while (n < length) { val r = input.read(b, n, length - n); if (r < 0) break; n += r }
                String(b, 0, n) }
            // Only the first text= field is used. For text=a%20b&x=1, onText receives "a b" after
            // decoding.
            val text = body.split('&').firstOrNull { it.startsWith("text=") }?.substringAfter('=') ?: ""
            note = if (onText(URLDecoder.decode(text, "UTF-8")) != null) "<p>✓ تم الإرسال للتلفزيون</p>"
                else "<p>⚠️ ما لقيت بيانات اشتراك في الرسالة</p>"
        }
        val page = "<html><head><meta charset=utf-8><meta name=viewport content='width=device-width'></head><body dir=rtl>" +
            note + "<form method=post><textarea name=text rows=8 style='width:100%'></textarea>" +
            "<button type=submit>إرسال</button></form></body></html>"
        val bytes = page.toByteArray(Charsets.UTF_8)
        val out = c.getOutputStream()
        // Connection: close and the exact byte length tell the browser where the reply ends before
        // the socket closes.
        out.write(("HTTP/1.1 200 OK\r\nContent-Type: text/html; charset=utf-8\r\nContent-Length: ${bytes.size}\r\n" +
            "Connection: close\r\n\r\n").toByteArray())
        out.write(bytes); out.flush()
    }

    private fun lanAddress(): String? = try {
        // Loopback addresses sort last, so one is returned only when no other IPv4 address exists.
        // Any failure returns null, and start then returns null.
        NetworkInterface.getNetworkInterfaces().toList().flatMap { it.inetAddresses.toList() }
            .filterIsInstance<Inet4Address>().sortedBy { it.isLoopbackAddress }.firstOrNull()?.hostAddress
    } catch (e: Exception) { null }

    companion object {
        fun qr(url: String, size: Int): Bitmap {
            val m = QRCodeWriter().encode(url, BarcodeFormat.QR_CODE, size, size)
            // Pixel index it maps to column it % size and row it / size. For example, with size
            // 200, index 201 reads matrix cell (1, 1).
            val px = IntArray(size * size) { if (m.get(it % size, it / size)) Color.BLACK else Color.WHITE }
            return Bitmap.createBitmap(px, size, size, Bitmap.Config.ARGB_8888)
        }
    }
}
