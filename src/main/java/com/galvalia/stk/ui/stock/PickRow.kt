package com.galvalia.stk.ui.stock

/** One line of a pick list: what to pick, where, how much is needed and how much was picked. */
internal data class PickRow(
  val code: String,
  val description: String,
  val shelf: String,
  val baseUom: String,
  val need: Double,
  val got: Double,
  val per: List<String>,
)
