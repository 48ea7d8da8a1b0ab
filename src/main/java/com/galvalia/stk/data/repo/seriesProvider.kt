package com.galvalia.stk.data.repo

/** Series provider that always yields an empty series. */
val StockRepository.seriesProvider: suspend () -> String
    get() = { "" }
