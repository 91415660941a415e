package com.cydevia.core.util.math;

public class MathExt {
    private MathExt() {
    }
    
    /**
     * Calculates the greatest common divisor (gcd), also known as greatest common factor (gcf), 
     * for both arguments. The gcd satisfies: If a != 0 or b != 0 then gcd(a, b) is the largest integer 
     * that divides both a and b with out a remainder.
     * 
     * @param a first number
     * @param b second number
     * @return gcd(a, b)
     * @throws IllegalArgumentException if both a and b are zero.
     */
    public static int gcd(int a, int b) {
        if (a == 0 && b == 0) {
            throw new IllegalArgumentException("both a and b are zero");
        }
        
        int c;
        // Euclid: (12, 18) -> (18, 12) -> (12, 6) -> (6, 0), giving 6.
        while (b != 0) {
            c = a % b;
            a = b;
            b = c;
        }
       
        // Remainders keep the dividend's sign, so gcd(4, -6) ends at -2 before abs.
        return Math.abs(a);
    }
}
