package com.jalvera.game.client.ui.components

import com.badlogic.gdx.scenes.scene2d.Actor
import com.badlogic.gdx.scenes.scene2d.ui.TextButton
import com.badlogic.gdx.scenes.scene2d.utils.ChangeListener
import com.kotcrab.vis.ui.widget.VisTable
import com.jalvera.game.client.ui.dialogs.DialogColors
import com.jalvera.game.client.ui.dialogs.LocaleService
import com.jalvera.game.client.util.V2UI
import com.jalvera.game.client.util.toPBOLabel

/**
 * Paginated navigation bar component for multi-page dialogs.
 * Displays page navigation buttons (<<, numbered pages, >>) with ellipsis for large page counts.
 *
 * @param currentPage Current page index (0-based)
 * @param totalPages Total number of pages (0 or 1 = single placeholder page, 2+ = normal pages)
 * @param onPageChange Callback when page is changed
 */
class PaginationBar(
    private var currentPage: Int,
    private var totalPages: Int,
    private val onPageChange: (Int) -> Unit
) : VisTable() {

    companion object {
        private val localeService = LocaleService.of("tradehouse")

        // Layout constants
        private const val BUTTON_WIDTH = 40f
        private const val BUTTON_HEIGHT = 40f
        private const val NAV_BUTTON_WIDTH = 45f
        private const val BUTTON_SPACING = 6f
        private const val MIDDLE_CONTENT_WIDTH = 350f
        private const val MAX_VISIBLE_PAGES = 7
    }

    init {
        buildPaginationBar()
    }

    /**
     * Updates pagination state (total pages and current page) and rebuilds the bar.
     *
     * @param newCurrentPage New current page index (0-based)
     * @param newTotalPages New total page count
     */
    fun updatePageInfo(newCurrentPage: Int, newTotalPages: Int) {
        currentPage = newCurrentPage
        totalPages = newTotalPages
        // The state changes here but onPageChange is not called. The bar only redraws, and the
        // callback fires only on user clicks.
        buildPaginationBar()
    }

    /**
     * Builds the pagination bar with all UI elements.
     */
    private fun buildPaginationBar() {
        // Every rebuild clears old cells first, so updatePageInfo replaces the buttons instead of
        // adding more.
        clear()

        // Left navigation button
        val prevButton = createNavButton(
            text = "<<",
            enabled = currentPage > 0 && totalPages > 1,
            onClick = {
                if (currentPage > 0) {
                    onPageChange(currentPage - 1)
                }
            }
        )
        add(prevButton).size(NAV_BUTTON_WIDTH, BUTTON_HEIGHT).padRight(BUTTON_SPACING)

        // Middle content
        val middleContent = VisTable()
        when {
            // With zero or one page, a single current-page button labelled 1 is shown. Being
            // current, it is disabled and its click lambda never runs.
            totalPages <= 1 -> {
                if (totalPages == 0) {
                    // The looked-up text is discarded, so nothing is shown for zero results.
                    localeService.get("no_results")
                }
                // A single, disabled page button is shown even when there are no pages
                val pageButton = createPageButton(1, true) { }
                middleContent.add(pageButton).size(BUTTON_WIDTH, BUTTON_HEIGHT)
            }
            else -> {
                val visiblePages = calculateVisiblePages()
                var lastPage = -1

                for (pageIndex in visiblePages) {
                    // An ellipsis is drawn only when consecutive visible indices skip at least one
                    // page. The check on lastPage keeps one from appearing before the first
                    // button.
                    if (lastPage >= 0 && pageIndex > lastPage + 1) {
                        middleContent.add(
                            "...".toPBOLabel(
                                "assets/ui/font/Tauri-Regular.ttf",
                                11,
                                DialogColors.TEXT_SECONDARY
                            )
                        ).padLeft(BUTTON_SPACING).padRight(BUTTON_SPACING)
                    }

                    // A page button matches currentPage by 0-based index, but its label shows
                    // index + 1.
                    val isCurrentPage = pageIndex == currentPage
                    val pageButton = createPageButton(pageIndex + 1, isCurrentPage) {
                        if (!isCurrentPage) {
                            onPageChange(pageIndex)
                        }
                    }
                    middleContent.add(pageButton).size(BUTTON_WIDTH, BUTTON_HEIGHT)
                        .padLeft(BUTTON_SPACING).padRight(BUTTON_SPACING)
                    lastPage = pageIndex
                }
            }
        }
        // The fixed width keeps both nav buttons in place as the number of page buttons changes,
        // up to seven buttons plus ellipses.
        add(middleContent).width(MIDDLE_CONTENT_WIDTH).center()

        // Right navigation button
        val nextButton = createNavButton(
            text = ">>",
            enabled = currentPage < totalPages - 1 && totalPages > 1,
            onClick = {
                if (currentPage < totalPages - 1) {
                    onPageChange(currentPage + 1)
                }
            }
        )
        add(nextButton).size(NAV_BUTTON_WIDTH, BUTTON_HEIGHT).padLeft(BUTTON_SPACING)
    }

    /**
     * Calculates which pages should be visible based on current page and total pages.
     * Returns a list of page indices to display.
     */
    private fun calculateVisiblePages(): List<Int> {
        val visible = mutableListOf<Int>()

        when {
            totalPages <= MAX_VISIBLE_PAGES -> {
                // Show all pages if total is small
                for (i in 0 until totalPages) {
                    visible.add(i)
                }
            }
            // Reached only when totalPages is at least 8, so this branch lists indices 0..4 plus
            // the last page. For example, totalPages 20 and currentPage 2 give 0,1,2,3,4,19.
            currentPage < 4 -> {
                // Near start: show 0-4, ..., last
                for (i in 0..minOf(4, totalPages - 2)) {
                    visible.add(i)
                }
                visible.add(totalPages - 1)
            }
            // With totalPages 20, currentPage 16 or higher lands here and shows 0,15,16,17,18,19.
            // The cutoff of four pairs with the start branch, so the middle branch only sees pages
            // whose neighbours lie strictly between the first and the last page.
            currentPage >= totalPages - 4 -> {
                // Near end: show 0, ..., last-4 to last
                visible.add(0)
                for (i in maxOf(totalPages - 5, 1) until totalPages) {
                    visible.add(i)
                }
            }
            else -> {
                // Middle: show 0, ..., current-1, current, current+1, ..., last
                visible.add(0)
                // Middle case example: totalPages 20 and currentPage 10 give 0,9,10,11,19. The
                // gaps around the current run are drawn as ellipses by the caller.
                visible.add(currentPage - 1)
                visible.add(currentPage)
                visible.add(currentPage + 1)
                visible.add(totalPages - 1)
            }
        }

        // The branches can add the same index twice, and the ellipsis loop relies on ascending
        // order with no repeats.
        return visible.distinct().sorted()
    }

    /**
     * Creates a page number button (1, 2, 3, etc.).
     * Current page button appears highlighted and disabled (can't be clicked).
     */
    private fun createPageButton(
        pageNumber: Int,
        isCurrentPage: Boolean,
        onClick: () -> Unit
    ): TextButton {
        val color = if (isCurrentPage) DialogColors.HIGHLIGHT else DialogColors.TEXT_PRIMARY
        val button = V2UI.createV2UITextButton(
            text = pageNumber.toString(),
            color = color,
            fontSize = 11,
            font = "assets/ui/font/Tauri-Regular.ttf"
        )

        // Disable current page button to prevent reselection
        if (isCurrentPage) {
            // A disabled current-page button gets no listener, so clicking the page already shown
            // never calls onPageChange.
            button.isDisabled = true
        } else {
            button.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    onClick()
                }
            })
        }

        return button
    }

    /**
     * Creates a navigation button (<<, >>).
     * Can be enabled/disabled based on available pages.
     */
    private fun createNavButton(
        text: String,
        enabled: Boolean,
        onClick: () -> Unit
    ): TextButton {
        val color = if (enabled) DialogColors.TEXT_PRIMARY else DialogColors.DISABLED
        val button = V2UI.createV2UITextButton(
            text = text,
            color = color,
            fontSize = 11,
            font = "assets/ui/font/Tauri-Regular.ttf"
        )

        button.isDisabled = !enabled

        // The listener is attached only when enabled, so a disabled nav button never calls
        // onClick.
        if (enabled) {
            button.addListener(object : ChangeListener() {
                override fun changed(event: ChangeEvent, actor: Actor) {
                    onClick()
                }
            })
        }

        return button
    }
}
