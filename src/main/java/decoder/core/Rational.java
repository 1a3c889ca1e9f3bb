package decoder.core;

/*
  Two-number data structure to represent Rationals
  Implementation notes:
  All variables are public for direct access without function calls.
  Programer must check for division by zero before calling toDouble().
*/

/** data structure to represent rational numbers with integer values */
public class Rational
{   public int numerator;
    public int denominator;
    public Rational(int num,int denom) {
        numerator =num;
        denominator =denom;
    }
    
    /**
     * Double division never throws. A zero denominator gives Infinity, or NaN for 0/0.
     */
    public double toDouble() {return (double) numerator / denominator;}
};
