/*
 * Holds one contact's display name and phone number as plain strings.
 */
package ru.valnelix.app.ui.contacts

data class PhoneContact(
  val name: String,
  val phone: String,
)
