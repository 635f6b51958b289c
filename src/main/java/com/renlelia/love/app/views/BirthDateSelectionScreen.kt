/*
 * Lets a user pick a birth date with three wheel pickers and reports the date together with a
 * star-sign label computed from it. BirthDateSelectionScreen holds year, month and day as Compose
 * state and derives the month length, age and sign from them. It passes each value and its setter
 * to NumberPickerColumn, which wraps a platform NumberPicker. The pickers report chosen values
 * back through callbacks, the state changes, and an effect hands the assembled Date and label to
 * onBirthdaySelected. The plain helper functions at the bottom do the calendar arithmetic with
 * java.util.Calendar and hold no state.
 */
package com.renlelia.love.app.views

import android.os.Build
import android.widget.NumberPicker
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.viewinterop.AndroidView
import java.util.Date

/**
 * Calls onBirthdaySelected on first composition with the starting values, then again each time
 * year, month or day changes; the default callback ignores both arguments.
 */
@Composable
fun BirthDateSelectionScreen(
    onBirthdaySelected: (Date, String) -> Unit = { _, _ -> }
) {
    val context = LocalContext.current

    Column(
        modifier = Modifier
            .fillMaxSize()
            .padding(start = 24.dp, top = 80.dp, end = 24.dp, bottom = 24.dp)
            .verticalScroll(rememberScrollState()),
        horizontalAlignment = Alignment.Start
    ) {
        // Title
        Text(
            text = "\u9009\u62e9\u4f60\u7684\u5e74\u9f84",
            modifier = Modifier.padding(bottom = 8.dp),
            style = androidx.compose.ui.text.TextStyle(
                color = Color.White,
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold
            )
        )

        // Subtitle
        Text(
            text = "\u6839\u636e\u5e74\u9f84\uff0cAI\u4f1a\u8fdb\u884c\u66f4\u5339\u914d\u7684\u56de\u590d",
            modifier = Modifier.padding(bottom = 32.dp),
            style = androidx.compose.ui.text.TextStyle(
                color = Color.White.copy(alpha = 0.8f),
                fontSize = 14.sp
            )
        )

        // Date selection
        var selectedYear by remember { mutableStateOf(2000) }
        // Months are held one-based, 1 to 12, and are converted to Calendar's zero-based months
        // only where a Calendar is built.
        var selectedMonth by remember { mutableStateOf(1) }
        var selectedDay by remember { mutableStateOf(1) }
        
        // Recomputed only when year or month change, e.g. month 2 yields 29 in a leap year and 28
        // otherwise; the same number sizes the day picker's list.
        val daysInMonth = remember(selectedYear, selectedMonth) {
            getDaysInMonth(selectedYear, selectedMonth)
        }
        
        // Adjust day if it exceeds the days in the selected month
        LaunchedEffect(selectedYear, selectedMonth) {
            // Moving from day 31 of month 1 to month 4 leaves selectedDay at 31 while daysInMonth
            // is 30; this writes 30 back so age, sign and callback stop using a day the month
            // lacks. Until it runs, the day picker already shows the clamped day through
            // coerceAtMost.
            if (selectedDay > daysInMonth) {
                selectedDay = daysInMonth
            }
        }
        
        // Calculate age and zodiac sign
        val age = remember(selectedYear, selectedMonth, selectedDay) {
            // The result also depends on today's date, but it is cached only on the three
            // selections, so it is not refreshed if the day rolls over while the screen stays
            // open.
            calculateAge(selectedYear, selectedMonth, selectedDay)
        }
        
        // The sign does not depend on the year, so it is keyed only on month and day.
        val zodiacSign = remember(selectedMonth, selectedDay) {
            getZodiacSign(selectedMonth, selectedDay)
        }
        
        // Notify parent about date and zodiac sign changes
        LaunchedEffect(selectedYear, selectedMonth, selectedDay) {
            // Create Date object from selected values
            val calendar = java.util.Calendar.getInstance()
            // Calendar.set with year, month and day leaves hour, minute, second and millisecond at
            // the current moment's values, so the Date carries the time of day when the effect
            // ran.
            calendar.set(selectedYear, selectedMonth - 1, selectedDay)
            val selectedDate = calendar.time
            
            // zodiacSign comes from the composition that launched this effect and is keyed on the
            // same month and day, so it matches the date passed alongside it.
            onBirthdaySelected(selectedDate, zodiacSign)
        }
        
        // Zodiac and Age
        Text(
            text = "${age}\u5c81 ${zodiacSign}",
            modifier = Modifier.padding(bottom = 24.dp),
            color = Color.White,
            fontSize = 24.sp,
            fontWeight = FontWeight.Bold
        )
        
        // Days info
        Text(
            text = "${selectedYear}\u5e74${selectedMonth}\u6708\u6709${daysInMonth}\u5929",
            modifier = Modifier.padding(bottom = 8.dp),
            color = Color.White.copy(alpha = 0.7f),
            fontSize = 18.sp
        )
        
        // Date picker background
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .padding(vertical = 16.dp)
                .background(
                    color = Color(0x11000000),
                    shape = RoundedCornerShape(16.dp)
                )
                .padding(vertical = 16.dp),
            contentAlignment = Alignment.Center
        ) {
            // Each picker gets an equal weight of the row; the day list is rebuilt from
            // daysInMonth so its length follows the month.
            Row(
                modifier = Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.SpaceEvenly,
                verticalAlignment = Alignment.CenterVertically
            ) {
                                                 // Year picker
                 NumberPickerColumn(
                     values = (1950..2023).toList(),
                     value = selectedYear,
                     onValueChange = { selectedYear = it },
                     suffix = "\u5e74",
                     modifier = Modifier.weight(1f)
                 )

                 // Month picker
                 NumberPickerColumn(
                     values = (1..12).toList(),
                     value = selectedMonth,
                     onValueChange = { selectedMonth = it },
                     suffix = "\u6708",
                     modifier = Modifier.weight(1f),
                     formatter = { String.format("%02d", it) }
                 )

                 // Day picker
                 NumberPickerColumn(
                     values = (1..daysInMonth).toList(),
                     value = selectedDay.coerceAtMost(daysInMonth),
                     onValueChange = { selectedDay = it },
                     suffix = "\u65e5",
                     modifier = Modifier.weight(1f),
                     formatter = { String.format("%02d", it) }
                 )
            }
        }
    }
}

/**
 * Shows values as a wheel and reports the chosen element, not its position; value may lie outside
 * values and is clamped first.
 */
@Composable
fun NumberPickerColumn(
    values: List<Int>,
    value: Int,
    onValueChange: (Int) -> Unit,
    suffix: String = "",
    modifier: Modifier = Modifier,
    formatter: (Int) -> String = { it.toString() }
) {
    // Clamp the value into the range of the given values
    val selectedIndex = remember(values, value) {
        // Despite its name this holds a value, not an index: with values 1..28 and value 31 it
        // yields 28, and an empty list clamps to 1.
        value.coerceIn(values.firstOrNull() ?: 1, values.lastOrNull() ?: 1)
    }
    
    // Recreate the picker when the number of values changes
    key(values.size) {
        // A change in list length, e.g. from 31 to 30 days, gives a new key, so the AndroidView
        // and its NumberPicker are discarded and the factory runs again.
        Column(
            modifier = modifier.padding(horizontal = 8.dp),
            horizontalAlignment = Alignment.CenterHorizontally
        ) {
            // AndroidView to embed native NumberPicker
            AndroidView(
                factory = { context ->
                    NumberPicker(context).apply {
                        // The native picker works on positions 0..size-1; the numbers themselves
                        // reach the screen only through displayedValues.
                        minValue = 0
                        maxValue = values.size - 1
                        // indexOf turns the clamped value into a position, e.g. 28 in 1..28
                        // becomes 27; a value missing from the list gives -1, which the clamp
                        // turns into 0.
                        this.value = values.indexOf(selectedIndex).coerceIn(0, values.size - 1)
                        // Display values carry the formatted number and the suffix
                        displayedValues = values.map { formatter(it) + suffix }.toTypedArray()
                        // setTextColor exists only from API level 29, so older devices keep the
                        // theme's text color.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            setTextColor(android.graphics.Color.WHITE)
                        }

                        // Increase text size
                        // Use reflection to enhance the text size
                        try {
                            // Writes the picker's private text size field to 20 times the display
                            // density. If reflection fails on this platform version, the private
                            // setTextSize method is tried with scaled density instead, and if that
                            // also fails the default size stays.
                            val textSizeField = NumberPicker::class.java.getDeclaredField("mTextSize")
                            textSizeField.isAccessible = true
                            textSizeField.set(this, context.resources.displayMetrics.density * 20)
                        } catch (e: Exception) {
                            // Fallback
                            try {
                                val setTextSizeMethod = NumberPicker::class.java.getDeclaredMethod("setTextSize", Float::class.java)
                                setTextSizeMethod.isAccessible = true
                                setTextSizeMethod.invoke(this, context.resources.displayMetrics.scaledDensity * 20f)
                            } catch (e2: Exception) {
                                // Could not increase text size
                            }
                        }
                        // Report the value behind the chosen index
                         setOnValueChangedListener { _, _, newVal ->
                             if (newVal in values.indices) {
                                 // newVal is a position, so it is mapped back through values; the
                                 // range check drops any position outside the current list.
                                 onValueChange(values[newVal])
                             }
                         }
                    }
                },
                modifier = Modifier.height(120.dp),
                 update = { numberPicker ->
                    // Clear the displayed values before changing the range
                    numberPicker.displayedValues = null // Temporarily null out to reset
                    numberPicker.minValue = 0
                    numberPicker.maxValue = values.size - 1
                    numberPicker.displayedValues = values.map { formatter(it) + suffix }.toTypedArray()
                    // Update the value only if it's different
                    val targetIndex = values.indexOf(selectedIndex).coerceIn(0, values.size - 1)
                    if (numberPicker.value != targetIndex) {
                        // Setting value from code does not fire the change listener, so this sync
                        // cannot loop back into onValueChange; an equal value leaves the wheel
                        // untouched.
                        numberPicker.value = targetIndex
                    }
                    // The listener is added in the factory, no need to add it in update
                 }
            )
        }
    }
}

// Helper functions for date calculations
fun calculateAge(year: Int, month: Int, day: Int): Int {
    // Only year, month and day are set, so the time fields keep the current moment's values; the
    // comparison below reads only month and day.
    val birthDate = java.util.Calendar.getInstance().apply {
        set(java.util.Calendar.YEAR, year)
        set(java.util.Calendar.MONTH, month - 1)
        set(java.util.Calendar.DAY_OF_MONTH, day)
    }
    
    val today = java.util.Calendar.getInstance()
    
    // Starts from the year difference and subtracts one if this year's birthday has not come yet.
    // Birth month 6 day 15 with today in month 3 gives the difference minus one, while today at
    // month 6 day 15 keeps the full difference.
    var age = today.get(java.util.Calendar.YEAR) - birthDate.get(java.util.Calendar.YEAR)
    
    if (today.get(java.util.Calendar.MONTH) < birthDate.get(java.util.Calendar.MONTH) || 
        (today.get(java.util.Calendar.MONTH) == birthDate.get(java.util.Calendar.MONTH) && 
         today.get(java.util.Calendar.DAY_OF_MONTH) < birthDate.get(java.util.Calendar.DAY_OF_MONTH))) {
        age--
    }
    
    return age
}

/**
 * Each branch covers the tail of one month and the head of the next. Dates matching none, from
 * month 2 day 19 to month 3 day 20, fall to the last label. Month and day are not validated, so a
 * month outside 1..12 also falls to else.
 */
fun getZodiacSign(month: Int, day: Int): String {
    return when {
        (month == 3 && day >= 21) || (month == 4 && day <= 19) -> "\u767d\u7f8a\u5ea7"
        (month == 4 && day >= 20) || (month == 5 && day <= 20) -> "\u91d1\u725b\u5ea7"
        (month == 5 && day >= 21) || (month == 6 && day <= 21) -> "\u53cc\u5b50\u5ea7"
        (month == 6 && day >= 22) || (month == 7 && day <= 22) -> "\u5de8\u87f9\u5ea7"
        (month == 7 && day >= 23) || (month == 8 && day <= 22) -> "\u72ee\u5b50\u5ea7"
        (month == 8 && day >= 23) || (month == 9 && day <= 22) -> "\u5904\u5973\u5ea7"
        (month == 9 && day >= 23) || (month == 10 && day <= 23) -> "\u5929\u79e4\u5ea7"
        (month == 10 && day >= 24) || (month == 11 && day <= 22) -> "\u5929\u874e\u5ea7"
        (month == 11 && day >= 23) || (month == 12 && day <= 21) -> "\u5c04\u624b\u5ea7"
        (month == 12 && day >= 22) || (month == 1 && day <= 19) -> "\u6469\u7faf\u5ea7"
        (month == 1 && day >= 20) || (month == 2 && day <= 18) -> "\u6c34\u74f6\u5ea7"
        else -> "\u53cc\u9c7c\u5ea7" // (month == 2 && day >= 19) || (month == 3 && day <= 20)
    }
}

/**
 * GregorianCalendar takes a zero-based month, hence month - 1; getActualMaximum gives that month's
 * real length, including 29 for a leap-year February.
 */
fun getDaysInMonth(year: Int, month: Int): Int {
    val calendar = java.util.GregorianCalendar(year, month - 1, 1)
    return calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH)
}

fun isLeapYear(year: Int): Boolean {
    // The literal 1 is already the zero-based index for February, so the result is true exactly
    // when that year's February has 29 days.
    val calendar = java.util.GregorianCalendar(year, 1, 1) // February 1st
    return calendar.getActualMaximum(java.util.Calendar.DAY_OF_MONTH) == 29
}

@Composable
private fun BirthDateSelectionPreview() {
    // Renders the screen with the default no-op callback.
    BirthDateSelectionScreen()
}
