/*
 * Folds contacts Data rows of seven MIME kinds into one ContactRecord per lookup key, in
 * first-seen order. Each row updates the record for its key through copy and put back. Phones and
 * emails accumulate. Given and family names take the latest non-empty values, while org, title and
 * city keep the first non-empty ones. Websites and IM handles become socials only when they name a
 * known service.
 */
package glass.relay.app.people

import android.content.ContentResolver
import android.database.Cursor
import android.provider.ContactsContract
import glass.relay.bridge.people.ContactImport
import glass.relay.bridge.people.ContactRecord

/**
 * Reads the device contacts ([ContentResolver]) into [ContactRecord]s. The
 * social links are kept per-service, never merged into one count.
 */
object ContactsReader {
  private val KINDS = arrayOf(
    ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE,
    ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE,
  )

  fun read(resolver: ContentResolver): List<ContactRecord> {
    val records = LinkedHashMap<String, ContactRecord>()
    // Generic data columns: index 2 is DATA1 through index 8 DATA7.
    val projection = arrayOf(
      ContactsContract.Data.LOOKUP_KEY,
      ContactsContract.Data.MIMETYPE,
      ContactsContract.Data.DATA1,
      ContactsContract.Data.DATA2,
      ContactsContract.Data.DATA3,
      ContactsContract.Data.DATA4,
      ContactsContract.Data.DATA5,
      ContactsContract.Data.DATA6,
      ContactsContract.Data.DATA7,
    )
    // One placeholder per KINDS entry, bound by passing KINDS as the selection arguments.
    val selection = "${ContactsContract.Data.MIMETYPE} IN (" +
      KINDS.joinToString(",") { "?" } + ")"
    resolver.query(ContactsContract.Data.CONTENT_URI, projection, selection, KINDS, null)?.use { c ->
      while (c.moveToNext()) {
        // Rows without a lookup key can't be grouped and are skipped.
        val key = c.getString(0) ?: continue
        var r = records[key] ?: ContactRecord(key)
        // Index 3 is DATA2, the type code; a null type becomes -1 before it reaches the label
        // helpers.
        val type = if (c.isNull(3)) -1 else c.getInt(3)
        when (c.getString(1)) {
          ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE ->
            r = r.copy(phones = r.phones +
              ContactRecord.Labeled(ContactImport.phoneLabel(type, c.str(4)), c.str(2)))
          ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE ->
            r = r.copy(emails = r.emails +
              ContactRecord.Labeled(ContactImport.emailLabel(type, c.str(4)), c.str(2)))
          ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE ->
            r = r.copy(given = c.str(3).ifEmpty { r.given }, family = c.str(4).ifEmpty { r.family })
          ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE ->
            r = r.copy(org = r.org.ifEmpty { c.str(2) }, title = r.title.ifEmpty { c.str(5) })
          ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE ->
            if (r.city.isEmpty()) r = r.copy(city = c.str(8))
          ContactsContract.CommonDataKinds.Website.CONTENT_ITEM_TYPE ->
            service(c.str(2))?.let { svc ->
              r = r.copy(socials = r.socials + ContactRecord.Social(svc, url = c.str(2)))
            }
          ContactsContract.CommonDataKinds.Im.CONTENT_ITEM_TYPE ->
            service(c.str(7))?.let { svc ->
              r = r.copy(socials = r.socials + ContactRecord.Social(svc, c.str(2)))
            }
        }
        records[key] = r
      }
    }
    return records.values.toList()
  }

  private fun Cursor.str(i: Int): String = getString(i) ?: ""

  /** Which known service a link or protocol names, if any. */
  private fun service(url: String): String? {
    val u = url.lowercase()
    return listOf("instagram", "linkedin", "facebook").firstOrNull { u.contains(it) }
  }
}
