// Stand-in for FragNav's FragNavController (com.ncapdevi:frag-nav), which is not served: one stack
// of fragments per tab on the caller's container (roots from the RootFragmentListener), with push,
// pop, replace, clear stack and tab switches done as real FragmentManager transactions, and the
// stacks saved to and restored from the instance-state Bundle under the keys its callers copy.
package com.ncapdevi.fragnav

import android.os.Bundle
import androidx.annotation.IdRes
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentTransaction
import com.ncapdevi.fragnav.tabhistory.NavigationStrategy
import com.ncapdevi.fragnav.tabhistory.UnlimitedTabHistoryStrategy
import org.json.JSONArray
import java.util.Stack

class FragNavController(private val fragmentManager: FragmentManager, @IdRes private val containerId: Int) {

    interface RootFragmentListener {
        val numberOfRootFragments: Int
        fun getRootFragment(index: Int): Fragment
    }

    interface TransactionListener {
        fun onTabTransaction(fragment: Fragment?, index: Int)
        fun onFragmentTransaction(fragment: Fragment?, transactionType: TransactionType)
    }

    enum class TransactionType { PUSH, POP, REPLACE }

    var rootFragmentListener: RootFragmentListener? = null
    var transactionListener: TransactionListener? = null
    /** DETACH, HIDE or REMOVE: what happens to a fragment that another one covers. */
    var fragmentHideStrategy = DETACH
    var defaultTransactionOptions: FragNavTransactionOptions? = null
    var navigationStrategy: NavigationStrategy? = null
    /** Builds every tab's root in initialize instead of on the tab's first selection. */
    var createEager = false

    private val stacks = ArrayList<Stack<Fragment>>()
    private val tabHistory = ArrayList<Int>()
    private var tagCount = 0
    private var switchingBack = false

    var currentStackIndex = 0
        private set

    val currentFrag: Fragment?
        get() = getStack(currentStackIndex)?.lastOrNull()

    val currentStack: Stack<Fragment>?
        get() = getStack(currentStackIndex)

    @JvmName("currentStackOf")
    fun getCurrentStack(): Stack<Fragment>? = currentStack

    @JvmName("assignTransactionListener")
    fun setTransactionListener(listener: TransactionListener?) {
        transactionListener = listener
    }

    val isRootFragment: Boolean
        get() = (currentStack?.size ?: 0) <= 1

    fun getStack(index: Int): Stack<Fragment>? = stacks.getOrNull(index)

    fun initialize(index: Int = 0, savedInstanceState: Bundle? = null) {
        // Only the listener can supply roots in this stub. The library also accepts a
        // rootFragments list set before initialize, and throws only when neither is given.
        val listener = rootFragmentListener ?: throw IllegalStateException("Set a rootFragmentListener before initialize")
        stacks.clear()
        tabHistory.clear()
        if (restore(savedInstanceState)) {
            transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
            return
        }
        repeat(listener.numberOfRootFragments) { stacks.add(Stack()) }
        currentStackIndex = index
        val ft = fragmentManager.beginTransaction()
        for (i in stacks.indices) {
            if (i != index && !createEager) continue
            val root = listener.getRootFragment(i)
            stacks[i].push(root)
            ft.add(containerId, root, nextTag(root))
            if (i != index) cover(ft, root)
        }
        commit(ft, defaultTransactionOptions)
        transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
    }

    fun switchTab(index: Int, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        if (index !in stacks.indices) throw IndexOutOfBoundsException("Can't switch to tab $index of ${stacks.size}")
        if (index == currentStackIndex) return
        val ft = newTransaction(transactionOptions)
        currentFrag?.let { cover(ft, it) }
        if (!switchingBack) tabHistory.add(currentStackIndex)
        currentStackIndex = index
        val stack = stacks[index]
        if (stack.isEmpty()) {
            val root = rootFragmentListener!!.getRootFragment(index)
            stack.push(root)
            ft.add(containerId, root, nextTag(root))
        } else {
            uncover(ft, stack.peek())
        }
        commit(ft, transactionOptions)
        transactionListener?.onTabTransaction(currentFrag, currentStackIndex)
    }

    fun pushFragment(fragment: Fragment?, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        if (fragment == null) return
        val stack = stacks[currentStackIndex]
        val ft = newTransaction(transactionOptions)
        stack.lastOrNull()?.let { cover(ft, it) }
        stack.push(fragment)
        ft.add(containerId, fragment, nextTag(fragment))
        commit(ft, transactionOptions)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.PUSH)
    }

    /**
     * Removes the top of the current stack and shows the one below. At a tab's root it goes back to
     * the tab switched away from last when the strategy keeps a tab history, else it returns false.
     */
    fun popFragment(transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions): Boolean {
        val stack = stacks.getOrNull(currentStackIndex) ?: return false
        if (stack.size <= 1) {
            val strategy = navigationStrategy as? UnlimitedTabHistoryStrategy ?: return false
            if (tabHistory.isEmpty()) return false
            switchingBack = true
            try {
                strategy.fragNavSwitchController.switchTab(tabHistory.removeAt(tabHistory.size - 1), transactionOptions)
            } finally {
                switchingBack = false
            }
            return true
        }
        val ft = newTransaction(transactionOptions)
        ft.remove(stack.pop())
        uncover(ft, stack.peek())
        commit(ft, transactionOptions)
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
        return true
    }

    fun replaceFragment(fragment: Fragment, transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        val stack = stacks[currentStackIndex]
        val ft = newTransaction(transactionOptions)
        if (stack.isNotEmpty()) ft.remove(stack.pop())
        stack.push(fragment)
        ft.add(containerId, fragment, nextTag(fragment))
        commit(ft, transactionOptions)
        transactionListener?.onFragmentTransaction(fragment, TransactionType.REPLACE)
    }

    /** Leaves only the root on the current stack. */
    fun clearStack(transactionOptions: FragNavTransactionOptions? = defaultTransactionOptions) {
        val stack = stacks.getOrNull(currentStackIndex) ?: return
        if (stack.size <= 1) return
        val ft = newTransaction(transactionOptions)
        while (stack.size > 1) ft.remove(stack.pop())
        uncover(ft, stack.peek())
        commit(ft, transactionOptions)
        transactionListener?.onFragmentTransaction(currentFrag, TransactionType.POP)
    }

    fun onSaveInstanceState(outState: Bundle) {
        outState.putInt(EXTRA_TAG_COUNT, tagCount)
        outState.putInt(EXTRA_SELECTED_TAB_INDEX, currentStackIndex)
        outState.putIntegerArrayList(EXTRA_STACK_HISTORY, ArrayList(tabHistory))
        outState.putString(EXTRA_CURRENT_FRAGMENT, currentFrag?.tag)
        val json = JSONArray()
        for (stack in stacks) json.put(JSONArray().apply { stack.forEach { put(it.tag) } })
        outState.putString(EXTRA_FRAGMENT_STACK, json.toString())
    }

    /** Rebuilds the stacks from the tags saved by onSaveInstanceState; the FragmentManager has restored the fragments. */
    private fun restore(savedInstanceState: Bundle?): Boolean {
        val saved = savedInstanceState?.getString(EXTRA_FRAGMENT_STACK) ?: return false
        val json = try { JSONArray(saved) } catch (e: Exception) { return false }
        for (i in 0 until json.length()) {
            val stack = Stack<Fragment>()
            val tags = json.getJSONArray(i)
            for (j in 0 until tags.length()) {
                fragmentManager.findFragmentByTag(tags.optString(j))?.let { stack.push(it) }
            }
            stacks.add(stack)
        }
        tagCount = savedInstanceState.getInt(EXTRA_TAG_COUNT)
        currentStackIndex = savedInstanceState.getInt(EXTRA_SELECTED_TAB_INDEX).coerceIn(0, maxOf(stacks.size - 1, 0))
        savedInstanceState.getIntegerArrayList(EXTRA_STACK_HISTORY)?.let { tabHistory.addAll(it) }
        return stacks.isNotEmpty()
    }

    private fun nextTag(fragment: Fragment): String = fragment.javaClass.name + ++tagCount

    private fun newTransaction(options: FragNavTransactionOptions?): FragmentTransaction {
        val ft = fragmentManager.beginTransaction()
        if (options != null) {
            ft.setCustomAnimations(options.enterAnimation, options.exitAnimation, options.popEnterAnimation, options.popExitAnimation)
            ft.setTransition(options.transition)
        }
        return ft
    }

    private fun commit(ft: FragmentTransaction, options: FragNavTransactionOptions?) {
        if (options?.allowStateLoss == true) ft.commitAllowingStateLoss() else ft.commit()
    }

    private fun cover(ft: FragmentTransaction, fragment: Fragment) {
        when (fragmentHideStrategy) {
            HIDE -> ft.hide(fragment)
            REMOVE -> ft.remove(fragment)
            else -> ft.detach(fragment)
        }
    }

    private fun uncover(ft: FragmentTransaction, fragment: Fragment) {
        when (fragmentHideStrategy) {
            HIDE -> ft.show(fragment)
            REMOVE -> ft.add(containerId, fragment, fragment.tag)
            else -> ft.attach(fragment)
        }
    }

    companion object {
        /**
         * The library also has a strategy that detaches on navigate and hides on tab switch, which
         * this stub lacks. Here any value other than HIDE or REMOVE falls through to detach, both
         * when covering and when uncovering.
         */
        const val DETACH = 0
        const val HIDE = 1
        const val REMOVE = 2

        private val EXTRA_TAG_COUNT = FragNavController::class.java.name + ":EXTRA_TAG_COUNT"
        private val EXTRA_SELECTED_TAB_INDEX = FragNavController::class.java.name + ":EXTRA_SELECTED_TAB_INDEX"
        private val EXTRA_CURRENT_FRAGMENT = FragNavController::class.java.name + ":EXTRA_CURRENT_FRAGMENT"
        private val EXTRA_FRAGMENT_STACK = FragNavController::class.java.name + ":EXTRA_FRAGMENT_STACK"
        private const val EXTRA_STACK_HISTORY = "EXTRA_STACK_HISTORY"
    }
}
