package com.galvalia.stk.ui.home
