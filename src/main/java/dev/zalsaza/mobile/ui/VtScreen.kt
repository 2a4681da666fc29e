/*
 * VtScreen consumes terminal output in chunks through put(), which runs a per-character state
 * machine. Printable characters land in the grid at the cursor with the current colour and bold
 * flag, and control characters move the cursor. Escape sequences are collected and handed to
 * handleCsi, which passes SGR parameters on to handleSgr. Scrolling rotates rows within the scroll
 * region, and only rows leaving a full-screen main region are copied into a bounded scrollback.
 * Each put() bumps a Compose state counter that visibleRows() reads while returning scrollback
 * plus a copy of the grid, so a composable calling it redraws after new output.
 */
package dev.zalsaza.mobile.ui

import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.graphics.Color

// Terminal screen emulator: parses the character stream to a grid of styled cells.
// Supports cursor addressing, clears, scroll regions (DECSTBM), alt-screen
// (DECSET 1049), scrollback, and 16-color SGR (256-colour and true-colour foregrounds too).

internal val VtDefaultFg = Color(0xFFB9F6CA)

class VtScreen(val cols: Int = 80, val rows: Int = 24) {
  private var grid = newGrid()
  // Copies of rows that scrolled off the top, capped at 400 entries with the oldest dropped first.
  private val scrollback = ArrayDeque<List<VtCell>>()
  // Cursor column; it may equal cols after the last column is written, or pass it after a tab, so
  // wrapping is deferred to putChar.
  private var cx = 0
  private var cy = 0
  // Zero-based, inclusive row bounds of the scroll region, full screen by default.
  private var scrollTop = 0
  private var scrollBottom = rows - 1
  private var curColor: Color = VtDefaultFg
  private var curBold = false
  // Shared by CSI s/u and by alt-screen entry and exit.
  private var savedCx = 0
  private var savedCy = 0
  // Alt-screen (DECSET 1049) - fullscreen TUIs; excluded from scrollback. The main screen is kept
  // aside while it shows and comes back on exit.
  private var altActive = false
  // Holds the main grid only while the alt screen is active, and is null otherwise.
  private var mainGrid: MutableList<MutableList<VtCell>>? = null
  // Parser state outlives put(), so a sequence split across two chunks still takes effect.
  private var state = State.GROUND
  // Parameter bytes of the CSI sequence being read, without the leading '[' and the final byte.
  private val csi = StringBuilder()

  // Bumped on every put() so readers observing `version` recompose. Backed by a
  // MutableState so Compose tracks the read reliably.
  private val versionState = mutableStateOf(0L)
  var version: Long
    get() = versionState.value
    private set(v) { versionState.value = v }

  private fun newGrid(): MutableList<MutableList<VtCell>> =
    MutableList(rows) { MutableList(cols) { VtCell(' ', VtDefaultFg, false) } }

  private fun clearGrid() {
    grid = newGrid()
    cx = 0
    cy = 0
    scrollTop = 0
    scrollBottom = rows - 1
  }

  // Scroll the DECSTBM region up by one (SU / CSI S); the top line goes to
  // scrollback only when the region is the full main screen.
  private fun scrollRegionUp() {
    if (scrollTop > scrollBottom) return
    // Removing the top row and inserting a blank at scrollBottom keeps the grid at exactly rows
    // rows, and rows outside the region stay put.
    val removed = grid.removeAt(scrollTop)
    if (!altActive && scrollTop == 0 && scrollBottom == rows - 1) {
      scrollback.addLast(removed.toList())
      while (scrollback.size > 400) scrollback.removeFirst()
    }
    grid.add(scrollBottom, MutableList(cols) { VtCell(' ', VtDefaultFg, false) })
  }

  private fun scrollRegionDown() {
    if (scrollTop > scrollBottom) return
    // Removing the bottom row before inserting a blank at scrollTop shifts only the region down by
    // one.
    grid.removeAt(minOf(scrollBottom, grid.size - 1))
    grid.add(scrollTop, MutableList(cols) { VtCell(' ', VtDefaultFg, false) })
  }

  private fun newline() {
    // Scrolling happens at the region bottom; below the region the cursor moves down until the
    // last screen row, where the region scrolls instead.
    if (cy == scrollBottom) scrollRegionUp()
    else if (cy < rows - 1) cy++
    else scrollRegionUp()
  }

  private fun putChar(c: Char) {
    // Deferred wrap: writing the last column leaves cx == cols, and only the next printable
    // character moves to a new line, so a full-width line followed by \r\n does not leave a blank
    // line.
    if (cx >= cols) {
      cx = 0
      newline()
    }
    if (cy in 0 until rows && cx in 0 until cols) {
      grid[cy][cx] = VtCell(c, curColor, curBold)
    }
    cx++
  }

  fun put(s: String) {
    for (ch in s) {
      when (state) {
        // A tab moves to the next multiple of 8 (cx 13 becomes 16) and may carry cx past the last
        // column so the next character wraps; BEL is ignored and other bytes below 0x20 are
        // dropped.
        State.GROUND ->
          when (ch) {
            '\u001B' -> state = State.ESC
            '\n' -> newline()
            '\r' -> cx = 0
            '\b' -> if (cx > 0) cx--
            '\t' -> cx = ((cx / 8) + 1) * 8
            '\u0007' -> {}
            else -> if (ch.code >= 0x20) putChar(ch)
          }
        // Only one byte after ESC is examined; unknown bytes return to ground, so unsupported
        // two-byte sequences are consumed without effect.
        State.ESC ->
          when (ch) {
            '[' -> {
              csi.clear()
              state = State.CSI
            }
            ']' -> state = State.OSC
            'P' -> state = State.DCS
            '(', ')', '#', '%' -> state = State.CHARSET // charset and similar one-byte designators
            'M' -> { // RI: reverse index
              // At the top of the region, RI scrolls the region down instead of moving the cursor.
              if (cy == scrollTop) scrollRegionDown()
              else if (cy > 0) cy--
              state = State.GROUND
            }
            'c' -> { // RIS: reset
              clearGrid()
              state = State.GROUND
            }
            else -> state = State.GROUND
          }
        State.CSI -> {
          // Parameter bytes: digits, ;, ?, >, =, !, ", $, space, ', :
          if (ch == ';' || ch == '?' || ch == '>' || ch == '=' || ch == '!' || ch == '"' || ch == '$' || ch == '\'' || ch == ' ' || ch == ':' || ch.isDigit()) {
            csi.append(ch)
          } else {
            // Any byte outside the parameter set is taken as the final byte, so the collected
            // parameters are dispatched at once.
            handleCsi(ch, csi.toString())
            state = State.GROUND
          }
        }
        // OSC strings are discarded until BEL or ESC \ ends them; ESC followed by anything else
        // resumes the string.
        State.OSC -> if (ch == '\u0007') state = State.GROUND else if (ch == '\u001B') state = State.OSC_ESC
        State.OSC_ESC -> state = if (ch == '\\') State.GROUND else State.OSC
        // DCS ends only with ESC \; BEL does not end it.
        State.DCS -> if (ch == '\u001B') state = State.DCS_ESC
        State.DCS_ESC -> state = if (ch == '\\') State.GROUND else State.DCS
        State.CHARSET -> state = State.GROUND // swallow one charset-designating byte
      }
    }
    // Incremented once per call, even when the chunk changed nothing visible.
    version += 1
  }

  // Reads the index-th ';'-separated field after dropping a leading '?'; missing or empty fields
  // give def, so "CSI ;5H" puts the cursor at row 1, column 5.
  private fun csiInt(params: String, index: Int, def: Int): Int {
    val p = params.removePrefix("?")
    if (p.isEmpty()) return def
    return p.split(';').getOrNull(index)?.toIntOrNull() ?: def
  }

  private fun handleCsi(c: Char, params: String) {
    // Only DECSET/DECRST act on private sequences, and DL ignores a private 'M'.
    val priv = params.startsWith("?")
    when (c) {
      'A' -> cy = (cy - csiInt(params, 0, 1)).coerceAtLeast(0)
      'B', 'e' -> cy = (cy + csiInt(params, 0, 1)).coerceAtMost(rows - 1)
      'C', 'a' -> cx = (cx + csiInt(params, 0, 1)).coerceAtMost(cols - 1)
      'D' -> cx = (cx - csiInt(params, 0, 1)).coerceAtLeast(0)
      'E' -> {
        cy = (cy + csiInt(params, 0, 1)).coerceAtMost(rows - 1)
        cx = 0
      }
      'F' -> {
        cy = (cy - csiInt(params, 0, 1)).coerceAtLeast(0)
        cx = 0
      }
      'G', '`' -> cx = (csiInt(params, 0, 1) - 1).coerceIn(0, cols - 1)
      'H', 'f' -> {
        // Parameters are one-based and clamped to the screen: "CSI 5;10H" gives cy 4 and cx 9.
        cy = (csiInt(params, 0, 1) - 1).coerceIn(0, rows - 1)
        cx = (csiInt(params, 1, 1) - 1).coerceIn(0, cols - 1)
      }
      'd' -> cy = (csiInt(params, 0, 1) - 1).coerceIn(0, rows - 1)
      'J' -> when (csiInt(params, 0, 0)) {
        // Mode 1 erases from the screen start through the cursor cell, mode 0 (the default) from
        // the cursor to the end, and mode 2 replaces the grid without moving the cursor.
        1 -> {
          for (r in 0..cy) {
            val to = if (r == cy) cx.coerceAtMost(cols - 1) else cols - 1
            for (i in 0..to) grid[r][i] = VtCell(' ', VtDefaultFg, false)
          }
        }
        2 -> grid = newGrid()
        else -> {
          for (r in cy until rows) {
            val from = if (r == cy) cx else 0
            for (i in from until cols) grid[r][i] = VtCell(' ', VtDefaultFg, false)
          }
        }
      }
      'K' -> when (csiInt(params, 0, 0)) {
        // Same mode numbering, applied to the cursor row only; mode 1 includes the cursor cell.
        1 -> for (i in 0..cx.coerceAtMost(cols - 1)) grid[cy][i] = VtCell(' ', VtDefaultFg, false)
        2 -> for (i in 0 until cols) grid[cy][i] = VtCell(' ', VtDefaultFg, false)
        else -> for (i in cx until cols) grid[cy][i] = VtCell(' ', VtDefaultFg, false)
      }
      'm' -> handleSgr(params)
      's' -> {
        savedCx = cx
        savedCy = cy
      }
      'u' -> {
        cx = savedCx.coerceIn(0, cols - 1)
        cy = savedCy.coerceIn(0, rows - 1)
      }
      'S' -> repeat(csiInt(params, 0, 1).coerceAtMost(rows)) { scrollRegionUp() }
      'T' -> repeat(csiInt(params, 0, 1).coerceAtMost(rows)) { scrollRegionDown() }
      'L' -> { // IL: insert lines at cursor
        // Each insert pushes rows down and drops the row that passes scrollBottom, so rows below
        // the region stay; nothing happens when the cursor is outside the region.
        val n = csiInt(params, 0, 1).coerceAtMost(rows)
        repeat(n) {
          if (cy in scrollTop..scrollBottom) {
            grid.add(cy, MutableList(cols) { VtCell(' ', VtDefaultFg, false) })
            if (grid.size > scrollBottom + 1) grid.removeAt(scrollBottom + 1)
          }
        }
      }
      'M' -> if (!priv) { // DL: delete lines at cursor
        val n = csiInt(params, 0, 1).coerceAtMost(rows)
        repeat(n) {
          // Each deletion pulls lower rows up and adds a blank at scrollBottom, keeping the grid
          // size constant.
          if (cy in scrollTop..scrollBottom && cy < grid.size) {
            grid.removeAt(cy)
            grid.add(scrollBottom, MutableList(cols) { VtCell(' ', VtDefaultFg, false) })
          }
        }
      }
      'X' -> { // ECH: erase chars at cursor (no cursor move)
        val n = csiInt(params, 0, 1)
        // The end is clamped to cols, so a large count erases only to the end of the line.
        for (i in cx until (cx + n).coerceAtMost(cols)) if (cy in 0 until rows) grid[cy][i] = VtCell(' ', VtDefaultFg, false)
      }
      'r' -> { // DECSTBM: set scroll region
        // Blank parameters select the full screen; "CSI 5;20r" gives scrollTop 4 and scrollBottom
        // 19, bottom is never set above top, and the cursor homes afterwards.
        val top = if (params.isBlank()) 1 else csiInt(params, 0, 1)
        val bot = if (params.isBlank()) rows else csiInt(params, 1, rows)
        scrollTop = (top - 1).coerceIn(0, rows - 1)
        scrollBottom = (bot - 1).coerceIn(scrollTop, rows - 1)
        cx = 0
        cy = 0
      }
      'h', 'l' -> if (priv) { // DECSET/DECRST private modes
        val on = c == 'h'
        val mode = params.drop(1)
        // Only mode 1049 is acted on; other private modes are accepted and ignored.
        if (mode == "1049") {
          if (on) {
            // Saving only on first entry keeps a repeated 1049h from replacing the stored main
            // screen with the alt grid.
            if (!altActive) {
              mainGrid = grid
              savedCx = cx
              savedCy = cy
            }
            altActive = true
            clearGrid()
          } else {
            altActive = false
            // clearGrid also resets the scroll region to full screen before the main grid and its
            // cursor come back.
            clearGrid()
            mainGrid?.let {
              grid = it
              cx = savedCx
              cy = savedCy
            }
            mainGrid = null
          }
        }
      }
    }
  }

  private fun handleSgr(params: String) {
    // Colons count as separators like semicolons, blank parameters mean reset, and non-numeric
    // fields read as 0, which also resets.
    val nums = params.removePrefix("?").ifBlank { "0" }.split(';', ':').map { it.toIntOrNull() ?: 0 }
    var i = 0
    while (i < nums.size) {
      val n = nums[i++]
      when (n) {
        0 -> {
          curColor = VtDefaultFg
          curBold = false
        }
        // Bold only affects later colour codes: "1;31" gives bright red, while "31;1" keeps normal
        // red and only sets the bold flag.
        1 -> curBold = true
        22 -> curBold = false
        in 30..37 -> curColor = vtColor(n - 30, curBold)
        39 -> curColor = VtDefaultFg
        in 90..97 -> curColor = vtColor(n - 90, bright = true)
        in 40..47, in 100..107 -> if (curColor == vtColor(0, false)) curColor = Color(0xFFD3D7CF)
        // Extended colours: 5;n or 2;r;g;b follow, and are not attributes of their own.
        38, 48 -> {
          // Mode 2 consumes three values and mode 5 one, and i moves past them so they are not
          // read as attributes; 48 consumes its values but changes nothing.
          val mode = nums.getOrNull(i++)
          val args = nums.drop(i).take(if (mode == 2) 3 else 1)
          i += args.size
          if (n == 38 && mode == 2 && args.size == 3) curColor = Color(args[0], args[1], args[2])
          if (n == 38 && mode == 5 && args.size == 1) curColor = vt256Color(args[0])
        }
      }
    }
  }

  // All rows (scrollback + current grid). Reads versionState so snapshot-observing
  // callers recompose on put().
  fun visibleRows(): List<List<VtCell>> {
    // Each grid row is copied with toList, so later writes to the grid do not show up in the
    // returned list.
    val result = ArrayList<List<VtCell>>(scrollback.size + rows)
    result.addAll(scrollback)
    result.addAll(grid.map { it.toList() })
    // Reading the state value is what registers the snapshot dependency; the value itself is
    // unused.
    val v = versionState.value
    @Suppress("UNUSED_EXPRESSION") v
    return result
  }

  private enum class State { GROUND, ESC, CSI, OSC, OSC_ESC, DCS, DCS_ESC, CHARSET }
}

private fun vt256Color(n: Int): Color {
  // Cube levels are 0, 95, 135, 175, 215 and 255.
  val level = { v: Int -> if (v == 0) 0 else 55 + v * 40 }
  // Indices below 16 map onto the eight base colours, with 8-15 bright, and 232-255 form a gray
  // ramp from 8 to 238 in steps of 10.
  return when {
    n < 16 -> vtColor(n % 8, n >= 8)
    // Example: 196 gives (180/36, 180/6%6, 180%6) = (5, 0, 0), which is red 255, 0, 0.
    n < 232 -> Color(level((n - 16) / 36), level((n - 16) / 6 % 6), level((n - 16) % 6))
    else -> (8 + (n - 232) * 10).let { gray -> Color(gray, gray, gray) }
  }
}

/**
 * Maps a base index 0-7 to its normal or bright colour; any other index falls to the white entry.
 */
private fun vtColor(index: Int, bright: Boolean): Color =
  when (index) {
    0 -> if (bright) Color(0xFF808080) else Color(0xFF4D4D4D)
    1 -> if (bright) Color(0xFFFF5555) else Color(0xFFCC0000)
    2 -> if (bright) Color(0xFF55FF55) else Color(0xFF4E9A06)
    3 -> if (bright) Color(0xFFFFFF55) else Color(0xFFC4A000)
    4 -> if (bright) Color(0xFF5555FF) else Color(0xFF3465A4)
    5 -> if (bright) Color(0xFFFF55FF) else Color(0xFF75507B)
    6 -> if (bright) Color(0xFF55FFFF) else Color(0xFF06989A)
    else -> if (bright) Color(0xFFFFFFFF) else Color(0xFFD3D7CF)
  }
