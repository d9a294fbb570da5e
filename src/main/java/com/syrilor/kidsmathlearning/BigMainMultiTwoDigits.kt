package com.syrilor.kidsmathlearning

// Multiplication of two two-digit numbers, on the four-cell answer layout
class BigMainMultiTwoDigits : BigMainMulti() {
    /**
     * Both factors are drawn from 10 to 99.
     */
    override fun setNumberRange() {
        minValue = 10
        maxValue = 99
        digitCount = 2
    }
}
