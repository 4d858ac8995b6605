/*
 * Builds shareable text for a retailer store: a URL slug from the store name, a per-store link
 * from AppConfig.getWebUrl, and an invite message that embeds that link. Sharing first opens a
 * WhatsApp send URL and falls back to the system share chooser if that start throws. Copying puts
 * a name-and-link line on the clipboard and shows a toast.
 */
package com.prileno.retailer.utils

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.widget.Toast

/**
 * Builds the WhatsApp invite message and /store/{id}/{slug} link for a retailer store.
 */
object StoreInviteShare {

    fun storeSlug(storeName: String): String {
        // Every run of characters outside a-z and 0-9 becomes one hyphen, then edge hyphens are
        // trimmed and the result is cut to 48 chars, so "Sri Ram Stores!" gives "sri-ram-stores".
        val slug = storeName.lowercase()
            .replace(Regex("[^a-z0-9]+"), "-")
            .trim('-')
            .take(48)
        // A name with no ASCII letters or digits trims to empty, so this falls back to "store".
        return slug.ifBlank { "store" }
    }

    /**
     * Per-store URL. When [storeName] is blank, omit the slug.
     */
    fun storeLink(storeId: Int, storeName: String = ""): String {
        val name = storeName.trim()
        return if (name.isNotEmpty()) {
            AppConfig.getWebUrl("/store/$storeId/${storeSlug(name)}")
        } else {
            AppConfig.getWebUrl("/store/$storeId")
        }
    }

    fun inviteMessage(storeName: String, storeId: Int): String {
        // The fallback name is never blank, so the link always gets a slug.
        val name = storeName.trim().ifBlank { "Our store" }
        val link = storeLink(storeId, name)
        return """
            🛒 *$name is Now Online on ShopSlip!*
            ━━━━━━━━━━━━━━━━━━━━
            Hi! Skip the queue and order your daily grocery and essentials from home!

            Send your grocery list or handwritten slip photo directly to *$name*:

            👉 *Open $name & send list:*
            $link

            ✅ Honest local prices from your neighborhood store
            ✅ Local Store Delivery & Pickup — Direct from your neighborhood merchant
            ━━━━━━━━━━━━━━━━━━━━
            ⚡ *Powered by ShopSlip — 0% Software Commission • Direct Store Payments*
        """.trimIndent()
    }

    fun shareOnWhatsApp(context: Context, storeName: String, storeId: Int) {
        val message = inviteMessage(storeName, storeId)
        try {
            val intent = Intent(Intent.ACTION_VIEW).apply {
                // The message holds newlines and emoji, so it must be percent-encoded to fit in
                // the query string.
                data = Uri.parse("https://api.whatsapp.com/send?text=${Uri.encode(message)}")
            }
            context.startActivity(intent)
        } catch (_: Exception) {
            val intent = Intent(Intent.ACTION_SEND).apply {
                type = "text/plain"
                putExtra(Intent.EXTRA_TEXT, message)
            }
            context.startActivity(Intent.createChooser(intent, "Share Store Invite"))
        }
    }

    fun copyLink(context: Context, storeId: Int, storeName: String = "") {
        // The fallback also serves as the clip label and toast text.
        val name = storeName.trim().ifBlank { "ShopSlip Store" }
        val link = storeLink(storeId, name)
        val text = "$name — $link"
        val clipboard = context.getSystemService(Context.CLIPBOARD_SERVICE) as? ClipboardManager
        clipboard?.setPrimaryClip(ClipData.newPlainText(name, text))
        Toast.makeText(context, "Copied: $name", Toast.LENGTH_SHORT).show()
    }
}
