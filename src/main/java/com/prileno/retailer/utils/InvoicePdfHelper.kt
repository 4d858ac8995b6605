/*
 * Renders an order bill as A4 PDF pages with Android's PdfDocument, then sends it to the print
 * framework or shares it through an intent. createInvoicePdf opens one page at a time and calls
 * drawPage for each, then writes the document to a cache file. printInvoice and shareInvoicePdf
 * both build that file first, then stream it to a printer or expose it through a content URI. Two
 * Paint objects are shared across every section and page, so color, style, typeface and size carry
 * over from one draw to the next. A step that skips a setter inherits the earlier value.
 */
package com.prileno.retailer.utils

import android.content.Context
import android.content.Intent
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.pdf.PdfDocument
import android.net.Uri
import android.os.Bundle
import android.os.CancellationSignal
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintManager
import android.widget.Toast

import androidx.core.content.FileProvider

import com.prileno.retailer.DigiParchiRetailerApp
import com.prileno.retailer.data.model.OrderFullDto
import com.prileno.retailer.data.model.OrderItemDetailDto
import com.prileno.retailer.data.model.StoreCountries

import java.io.File
import java.io.FileInputStream
import java.io.FileOutputStream

/**
 * 📄 Dynamic Multi-Page PDF Bill Generator
 * Renders a digital bill for an order as a PDF, splitting the item rows over as many pages as needed.
 */
object InvoicePdfHelper {

    // A4 Page dimensions in points (dpi = 72)
    private const val PAGE_WIDTH = 595
    /**
     * A4 in PDF points: 595 × 842 at 72 points per inch.
     */
    private const val PAGE_HEIGHT = 842

    // Layout margins and metrics
    private const val MARGIN_LEFT = 40f
    /**
     * An x coordinate rather than a width: 595 − 555 leaves a 40-point right margin that matches
     * the left one.
     */
    private const val MARGIN_RIGHT = 555f
    private const val CONTENT_WIDTH = MARGIN_RIGHT - MARGIN_LEFT

    /**
     * Generates the full multi-page PDF file in cache directory and returns the file reference.
     */
    fun createInvoicePdf(context: Context, order: OrderFullDto, items: List<OrderItemDetailDto>): File {
        // One document collects every page and is written out only after the last page is
        // finished.
        val pdfDocument = PdfDocument()
        // paint draws shapes and textPaint draws text; drawPage mutates both, and the same
        // instances are reused for all pages.
        val paint = Paint(Paint.ANTI_ALIAS_FLAG)
        val textPaint = Paint(Paint.ANTI_ALIAS_FLAG)

        // Pagination configuration: a fixed number of item rows per page, at least one page.
        val rowsPerPage = 18
        val totalItems = items.size
        // Ceiling division with a floor of one page: 0 items gives 1 page with an empty table, 18
        // items give (18+17)/18 = 1, and 19 items give 36/18 = 2.
        val totalPages = Math.max(1, (totalItems + rowsPerPage - 1) / rowsPerPage)

        for (pageIndex in 0 until totalPages) {
            // PDF page numbers are 1-based, while pageIndex stays 0-based for slicing the items.
            val pageInfo = PdfDocument.PageInfo.Builder(PAGE_WIDTH, PAGE_HEIGHT, pageIndex + 1).create()
            val page = pdfDocument.startPage(pageInfo)
            val canvas = page.canvas

            // The full item list goes in, and drawPage selects its own slice from pageIndex and
            // rowsPerPage.
            drawPage(canvas, paint, textPaint, order, items, pageIndex, totalPages, rowsPerPage)
            // PdfDocument allows only one open page, so each page must be finished before the next
            // startPage.
            pdfDocument.finishPage(page)
        }

        // Save to cache/bills directory
        val billsDir = File(context.cacheDir, "bills").apply {
            // If the directory cannot be created, the FileOutputStream below throws and the
            // exception reaches the caller.
            if (!exists()) mkdirs()
        }
        // The name depends only on the order id, so building the same order again overwrites the
        // earlier file.
        val pdfFile = File(billsDir, "Invoice_Order_${order.id}.pdf")
        // use closes the stream even when writeTo throws.
        FileOutputStream(pdfFile).use { outStream ->
            pdfDocument.writeTo(outStream)
        }
        // Frees the document; from here on, callers work with the written file only.
        pdfDocument.close()
        return pdfFile
    }

    /**
     * Renders a single page of the multi-page invoice.
     */
    private fun drawPage(
        canvas: Canvas,
        paint: Paint,
        textPaint: Paint,
        order: OrderFullDto,
        items: List<OrderItemDetailDto>,
        pageIndex: Int,
        totalPages: Int,
        itemsPerPage: Int
    ) {
        // Running top edge of the next section; each section adds its height plus a gap. Trace:
        // banner 50 → 132, info box 132 → 204, table header 204 → 232, so the first row starts at
        // 232. Eighteen rows of 22 end at 628, which leaves room for the summary above the fixed
        // footer at 806.
        var currentY = 50f

        // ==========================================
        // 🏙️ 1. THE HEADER BANNER
        // ==========================================
        paint.color = Color.parseColor("#0F172A") // Dark Slate 900
        paint.style = Paint.Style.FILL
        // The banner is 68 points tall across the full content width.
        val bannerRect = RectF(MARGIN_LEFT, currentY, MARGIN_RIGHT, currentY + 68f)
        canvas.drawRoundRect(bannerRect, 12f, 12f, paint)

        // Store title
        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = 18f
        // A null retailer name falls back to the fixed title.
        canvas.drawText(order.retailer_name?.uppercase() ?: "RETAIL STORE", MARGIN_LEFT + 16f, currentY + 30f, textPaint)

        // Invoice badge
        textPaint.color = Color.parseColor("#10B981") // Premium DigiParchi Emerald
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = 10f
        canvas.drawText("OFFICIAL DIGITAL RETAIL INVOICE • DIGIPARCHI", MARGIN_LEFT + 16f, currentY + 48f, textPaint)

        // Order details box at top right
        paint.color = Color.parseColor("#1E293B") // Slate 800
        // Inset box inside the banner: x 425 to 541, y 64 to 104 on every page.
        val orderRect = RectF(MARGIN_RIGHT - 130f, currentY + 14f, MARGIN_RIGHT - 14f, currentY + 54f)
        canvas.drawRoundRect(orderRect, 8f, 8f, paint)

        textPaint.color = Color.parseColor("#94A3B8") // Slate 400
        textPaint.textSize = 8.5f
        canvas.drawText("ORDER BILL NO.", MARGIN_RIGHT - 120f, currentY + 28f, textPaint)

        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = 14f
        canvas.drawText("#${order.id}", MARGIN_RIGHT - 120f, currentY + 46f, textPaint)

        // 68-point banner plus a 14-point gap.
        currentY += 82f

        // ==========================================
        // 👤 2. CUSTOMER INFO BOX (SPLIT INTO 2 SIDES)
        // ==========================================
        paint.color = Color.parseColor("#F8FAFC") // Very light slate gray
        paint.style = Paint.Style.FILL
        // Filled first; the same rectangle is stroked next to add the border.
        val infoRect = RectF(MARGIN_LEFT, currentY, MARGIN_RIGHT, currentY + 58f)
        canvas.drawRoundRect(infoRect, 8f, 8f, paint)

        // Border around info block
        paint.color = Color.parseColor("#E2E8F0")
        // The style switch matters: without it, the border color would fill the box and cover it.
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 1f
        canvas.drawRoundRect(infoRect, 8f, 8f, paint)

        // Left Side: Customer Details
        var colLeftX = MARGIN_LEFT + 12f
        textPaint.color = Color.parseColor("#64748B") // Slate 500
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        textPaint.textSize = 9f
        canvas.drawText("CUSTOMER DETAILS:", colLeftX, currentY + 18f, textPaint)

        textPaint.color = Color.parseColor("#0F172A")
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = 11.5f
        canvas.drawText(order.customer_name ?: "Walk-in Customer", colLeftX, currentY + 34f, textPaint)

        textPaint.color = Color.parseColor("#475569")
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        textPaint.textSize = 10f
        // A blank phone string is treated like null and shows the counter-sale label.
        val phoneText = order.customer_phone?.takeIf { it.isNotBlank() } ?: "Mobile: Counter Sale"
        canvas.drawText(phoneText, colLeftX, currentY + 48f, textPaint)

        // Right Side: Order & Payment Info
        val country = StoreCountries.findByCode(
            DigiParchiRetailerApp.instance.sessionManager.getCountryCode()
        )
        // India gets the fixed "Rs. " prefix; other countries use their currency symbol plus a
        // space.
        val currPrefix = if (country.code == "IN") "Rs. " else "${country.currencySymbol} "
        // Right column starts at x 330, about the middle of the content width.
        var colRightX = MARGIN_LEFT + 290f
        textPaint.color = Color.parseColor("#64748B")
        textPaint.textSize = 9f
        canvas.drawText("ORDER & PAYMENT INFO:", colRightX, currentY + 18f, textPaint)

        // Payment status is compared without regard to case, but payment_mode is matched exactly,
        // so "UPI" falls through to the cash labels.
        val isPaid = order.payment_status.equals("paid", ignoreCase = true)
        // Branches are checked in order, paid ones first. Paid khata gives "Billed to …"; unpaid
        // upi in India gives "UPI due at handover". Any other mode, null included, ends in a cash
        // label.
        val payLabel = when {
            isPaid && (order.payment_mode == "upi" || order.payment_mode == "online") -> if (country.code == "IN") "UPI settled" else "Online settled"
            isPaid && order.payment_mode == "khata" -> "Billed to ${country.ledgerFullName}"
            isPaid -> "Cash settled"
            order.payment_mode == "upi" || order.payment_mode == "online" -> if (country.code == "IN") "UPI due at handover" else "Online due at handover"
            order.payment_mode == "khata" -> "Charge ${country.ledgerFullName} at handover"
            else -> "Cash due at handover"
        }
        textPaint.color = Color.parseColor("#0F172A")
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = 11f
        canvas.drawText(payLabel, colRightX, currentY + 34f, textPaint)

        textPaint.color = Color.parseColor("#475569")
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        textPaint.textSize = 10f
        // fulfillment_type and status are uppercased directly, with no null fallback.
        val orderStatusTxt = "${order.fulfillment_type.uppercase()} • Status: ${order.status.uppercase()}"
        canvas.drawText(orderStatusTxt, colRightX, currentY + 48f, textPaint)

        // 58-point info box plus a 14-point gap.
        currentY += 72f

        // ==========================================
        // 📋 3. TABLE HEADER
        // ==========================================
        paint.color = Color.parseColor("#0F172A")
        paint.style = Paint.Style.FILL
        val headerRect = RectF(MARGIN_LEFT, currentY, MARGIN_RIGHT, currentY + 24f)
        canvas.drawRoundRect(headerRect, 6f, 6f, paint)

        textPaint.color = Color.WHITE
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
        textPaint.textSize = 9.5f

        // Column headers
        canvas.drawText("#", MARGIN_LEFT + 10f, currentY + 16f, textPaint)
        canvas.drawText("ITEM DESCRIPTION", MARGIN_LEFT + 34f, currentY + 16f, textPaint)
        canvas.drawText("QTY / UNIT", MARGIN_LEFT + 335f, currentY + 16f, textPaint)
        canvas.drawText("RATE", MARGIN_LEFT + 410f, currentY + 16f, textPaint)
        canvas.drawText("AMOUNT", MARGIN_LEFT + 460f, currentY + 16f, textPaint)

        // 24-point header bar plus a 4-point gap before the first row.
        currentY += 28f

        // ==========================================
        // 📊 4. ORDER LINE ITEM ROWS
        // ==========================================
        val startIndex = pageIndex * itemsPerPage
        // Clamps the last page to the list end, so a partial page draws only the remaining rows.
        val endIndex = Math.min(items.size, startIndex + itemsPerPage)

        paint.style = Paint.Style.FILL
        for (index in startIndex until endIndex) {
            val item = items[index]
            // The packed quantity wins when present; otherwise the requested quantity is used.
            val qty = item.quantity_packed ?: item.quantity_requested
            val rowHeight = 22f
            // Any nonzero flag counts as available.
            val isAvailable = item.is_available != 0
            // Out-of-stock rows are billed at zero
            val amount = if (isAvailable) qty * item.unit_price else 0.0

            // Alternating background row color
            if (index % 2 == 1) {
                paint.color = Color.parseColor("#F8FAFC")
                canvas.drawRect(MARGIN_LEFT, currentY - 4f, MARGIN_RIGHT, currentY + rowHeight - 4f, paint)
            }

            textPaint.color = if (isAvailable) Color.parseColor("#64748B") else Color.parseColor("#94A3B8")
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textSize = 9.5f
            // The serial number is the global position, so numbering continues on later pages (19,
            // 20, …).
            canvas.drawText("${index + 1}", MARGIN_LEFT + 10f, currentY + 11f, textPaint)

            textPaint.color = if (isAvailable) Color.parseColor("#0F172A") else Color.parseColor("#EF4444")
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, if (isAvailable) Typeface.BOLD else Typeface.NORMAL)
            textPaint.textSize = 10f
            var nameStr = item.item_name
            // Unavailable rows are marked in the name and drawn in red.
            if (!isAvailable) nameStr += " (Out of Stock)"
            canvas.drawText(nameStr, MARGIN_LEFT + 34f, currentY + 11f, textPaint)

            textPaint.color = Color.parseColor("#334155")
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textSize = 9.5f
            // Whole quantities drop the decimal: 2.0 becomes "2 kg", while 1.5 stays "1.5 kg".
            val qtyStr = "${if (qty % 1.0 == 0.0) qty.toInt().toString() else qty.toString()} ${item.unit}"
            canvas.drawText(qtyStr, MARGIN_LEFT + 335f, currentY + 11f, textPaint)

            // Zero or negative prices show "-"; 45.0 renders as "Rs. 45" and 12.5 as "Rs. 12.5" in
            // India.
            val priceStr = if (item.unit_price > 0) "$currPrefix${if (item.unit_price % 1.0 == 0.0) item.unit_price.toInt().toString() else item.unit_price.toString()}" else "-"
            canvas.drawText(priceStr, MARGIN_LEFT + 410f, currentY + 11f, textPaint)

            textPaint.color = if (isAvailable) Color.parseColor("#059669") else Color.parseColor("#EF4444")
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            // The prefix is built into the format pattern, so 2 × 12.5 renders as "Rs. 25.00".
            val amountStr = String.format("$currPrefix%.2f", amount)
            // Amount values start at x 490.
            canvas.drawText(amountStr, MARGIN_LEFT + 450f, currentY + 11f, textPaint)

            currentY += rowHeight
        }

        // ==========================================
        // 💰 5. TOTAL SUMMARY (Only on the Last Page)
        // ==========================================
        if (pageIndex == totalPages - 1) {
            // The 10-point gap below the last row is followed by the separator line.
            currentY += 10f
            // Draw separation line
            paint.color = Color.parseColor("#CBD5E1")
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1.2f
            canvas.drawLine(MARGIN_LEFT, currentY, MARGIN_RIGHT, currentY, paint)

            currentY += 16f

            // Grand Bill Total Box
            paint.color = Color.parseColor("#F0FDF4") // Greenish success background
            paint.style = Paint.Style.FILL
            // The total box spans x 345 to 555 and is 54 points tall.
            val billRect = RectF(MARGIN_LEFT + 305f, currentY, MARGIN_RIGHT, currentY + 54f)
            canvas.drawRoundRect(billRect, 8f, 8f, paint)

            paint.color = Color.parseColor("#10B981")
            paint.style = Paint.Style.STROKE
            paint.strokeWidth = 1f
            canvas.drawRoundRect(billRect, 8f, 8f, paint)

            // Calculate grand total over available items only
            var grandTotal = 0.0
            items.forEach { item ->
                if (item.is_available != 0) {
                    val q = item.quantity_packed ?: item.quantity_requested
                    grandTotal += q * item.unit_price
                }
            }

            textPaint.color = Color.parseColor("#065F46")
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
            textPaint.textSize = 9.5f
            canvas.drawText("FINAL BILL TOTAL AMOUNT", MARGIN_LEFT + 317f, currentY + 20f, textPaint)

            textPaint.color = Color.parseColor("#047857")
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textPaint.textSize = 18f
            val grandStr = String.format("$currPrefix%.2f", grandTotal)
            canvas.drawText(grandStr, MARGIN_LEFT + 317f, currentY + 44f, textPaint)

            // Bill Status Badge, left of the total box
            paint.color = Color.parseColor("#DCFCE7") // Light Green Success Bg
            paint.style = Paint.Style.FILL
            // The badge sits in the left margin area, x 40 to 190, beside the total box.
            val badgeRect = RectF(MARGIN_LEFT, currentY + 6f, MARGIN_LEFT + 150f, currentY + 48f)
            canvas.drawRoundRect(badgeRect, 6f, 6f, paint)

            textPaint.color = Color.parseColor("#166534") // Green 800
            textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.BOLD)
            textPaint.textSize = 10f
            canvas.drawText("[✓] DELIVERED & CLOSED", MARGIN_LEFT + 12f, currentY + 30f, textPaint)
        }

        // 📃 Footer & Pagination Markers
        val footerY = PAGE_HEIGHT - 36f
        paint.color = Color.parseColor("#E2E8F0")
        paint.style = Paint.Style.STROKE
        paint.strokeWidth = 0.8f
        canvas.drawLine(MARGIN_LEFT, footerY, MARGIN_RIGHT, footerY, paint)

        textPaint.color = Color.parseColor("#94A3B8")
        textPaint.typeface = Typeface.create(Typeface.DEFAULT, Typeface.NORMAL)
        textPaint.textSize = 8.5f
        canvas.drawText("Thank you for shopping with ${order.retailer_name ?: "us"}! • 0% Software Commission • Direct Store Payments", MARGIN_LEFT, footerY + 16f, textPaint)

        // Page numbering
        val pageNumStr = "Page ${pageIndex + 1} of $totalPages"
        // Page number drawn at x 500, for example "Page 2 of 3".
        canvas.drawText(pageNumStr, MARGIN_RIGHT - 55f, footerY + 16f, textPaint)
    }

    /**
     * Prints the generated PDF using Android's native Printing framework.
     */
    fun printInvoice(context: Context, order: OrderFullDto, items: List<OrderItemDetailDto>) {
        try {
            // The whole PDF is built before printing; onWrite later copies this file as-is.
            val pdfFile = createInvoicePdf(context, order, items)
            // The safe cast yields null instead of throwing when the service is missing.
            val printManager = context.getSystemService(Context.PRINT_SERVICE) as? PrintManager
            if (printManager == null) {
                Toast.makeText(context, "Print service is not available on this device", Toast.LENGTH_SHORT).show()
                return
            }

            // A minimal adapter: one layout answer whatever attributes are chosen, then a copy of
            // the prebuilt file.
            val printAdapter = object : PrintDocumentAdapter() {
                override fun onLayout(
                    oldAttributes: PrintAttributes?,
                    newAttributes: PrintAttributes?,
                    cancellationSignal: CancellationSignal?,
                    callback: LayoutResultCallback?,
                    extras: Bundle?
                ) {
                    // Reports cancellation before doing any work if the framework has already
                    // cancelled.
                    if (cancellationSignal?.isCanceled == true) {
                        callback?.onLayoutCancelled()
                        return
                    }
                    // This name labels the document in the print UI; no page count is set.
                    val info = PrintDocumentInfo.Builder("Bill_Order_${order.id}.pdf")
                        .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
                        .build()
                    // true tells the framework the layout changed, so it goes on to call onWrite.
                    callback?.onLayoutFinished(info, true)
                }

                // Requested page ranges are ignored; the whole file is written and reported as all
                // pages.
                override fun onWrite(
                    pages: Array<out PageRange>?,
                    destination: ParcelFileDescriptor?,
                    cancellationSignal: CancellationSignal?,
                    callback: WriteResultCallback?
                ) {
                    try {
                        // Both streams close through use; a null destination makes the output
                        // stream constructor throw, which is reported through onWriteFailed.
                        FileInputStream(pdfFile).use { input ->
                            FileOutputStream(destination?.fileDescriptor).use { output ->
                                input.copyTo(output)
                            }
                        }
                        callback?.onWriteFinished(arrayOf(PageRange.ALL_PAGES))
                    } catch (e: Exception) {
                        callback?.onWriteFailed(e.message)
                    }
                }
            }
            // Starts the job with default attributes. Failures in onWrite reach the callback, not
            // the surrounding catch.
            printManager.print("DigiParchi_Bill_${order.id}", printAdapter, PrintAttributes.Builder().build())
        } catch (e: Exception) {
            // Covers errors from building the PDF or starting the print job.
            Toast.makeText(context, "Print error: ${e.localizedMessage}", Toast.LENGTH_LONG).show()
        }
    }

    /**
     * Shares the generated PDF file as a PDF document.
     * @param onWhatsApp If true, sends the intent directly to WhatsApp, falling back to the share chooser on failure.
     */
    fun shareInvoicePdf(context: Context, order: OrderFullDto, items: List<OrderItemDetailDto>, onWhatsApp: Boolean = false) {
        try {
            // The PDF is regenerated on each share, overwriting the cached file for this order.
            val pdfFile = createInvoicePdf(context, order, items)
            // FileProvider needs this authority to match a declared provider whose paths include
            // cache/bills; otherwise getUriForFile throws and the catch below shows a toast.
            val uri: Uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", pdfFile)

            val shareIntent = Intent(Intent.ACTION_SEND).apply {
                type = "application/pdf"
                putExtra(Intent.EXTRA_STREAM, uri)
                putExtra(Intent.EXTRA_SUBJECT, "Invoice for Order #${order.id} - ${order.retailer_name ?: "Store"}")
                putExtra(Intent.EXTRA_TEXT, "Here is your digital invoice for Order #${order.id}. Thank you for shopping with us!")
                // Grants the receiving app read access to the content URI, without which it cannot
                // open the PDF.
                addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                // If targeted for WhatsApp, package its intent directly
                if (onWhatsApp) {
                    // Restricts the intent to the WhatsApp package instead of letting the system
                    // choose.
                    setPackage("com.whatsapp")
                }
            }

            // Direct start: if WhatsApp is missing, or the context cannot start the activity
            // without the new-task flag, the exception is swallowed and control falls through to
            // the chooser.
            if (onWhatsApp) {
                try {
                    context.startActivity(shareIntent)
                    return
                } catch (e: Exception) {
                    // If WhatsApp cannot be started, open the standard share screen instead
                }
            }

            // NEW_TASK lets the chooser start even when context is not an Activity.
            val chooser = Intent.createChooser(shareIntent, "Share Invoice PDF (Order #${order.id})").apply {
                addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            }
            context.startActivity(chooser)
        } catch (e: Exception) {
            // Any failure from generating, building the URI or starting an activity ends here as a
            // short toast.
            Toast.makeText(context, "Failed to share invoice PDF: ${e.localizedMessage}", Toast.LENGTH_SHORT).show()
        }
    }
}
