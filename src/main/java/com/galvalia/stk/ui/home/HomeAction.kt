/*
 * Commands the home dashboard can emit. The data objects carry no data, while each data class
 * carries one id string and compares by value. Because the interface is sealed, a when over it can
 * be exhaustive.
 */
package com.galvalia.stk.ui.home

/** A command from the home dashboard. No Android types here. */
sealed interface HomeAction {
    data object NewTake : HomeAction

    data object Check : HomeAction

    data object Receive : HomeAction

    data object Deliver : HomeAction

    data object Picks : HomeAction

    data object History : HomeAction

    data object Pending : HomeAction

    data class Take(val id: String) : HomeAction

    data class PickTask(val id: String) : HomeAction

    data class ReceiveTask(val id: String) : HomeAction

    data class DeliverTask(val id: String) : HomeAction
}
