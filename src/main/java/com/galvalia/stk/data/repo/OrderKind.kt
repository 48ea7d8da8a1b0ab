/*
 * Enumerates the two order kinds, PO and SO.
 */
package com.galvalia.stk.data.repo

enum class OrderKind { PO, SO }
