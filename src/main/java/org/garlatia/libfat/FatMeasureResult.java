/*
 * Holds one decoded reading as public mutable fields that only the constructor fills. FatMeasure
 * scales the values before they arrive: weight and BMI are divided by 10, FatContent by 1000, and
 * BMR stays the raw two-byte sum.
 */
package org.garlatia.libfat;

public class FatMeasureResult {
    public int userid;
    public int height;
    public float weight;
    public int age;
    public int gender;
    public int year;
    public int month;
    public int date;
    public int hours;
    public int minutes;
    public float FatContent;
    /**
     * An integer value stored as a float, e.g. bytes 64 and 6 give 64+6*256 = 1600.
     */
    public float BMR;
    public float BMI;
    public int BMIResult;
    public int FatResult;
    public FatMeasureResult(int userid, int height, float weight, int age, int gender,
    		int year, int month, int date, int hours, int minutes,
    		float FatContent, float BMR, float BMI, int BMIResult, int FatResult){
    	this.userid = userid;
    	this.height = height;
    	this.weight = weight;
    	this.age = age;
    	this.gender = gender;
    	this.year = year;
    	this.month = month;
    	this.date = date;
    	this.hours = hours;
    	this.minutes = minutes;
    	this.FatContent = FatContent;
    	this.BMI = BMI;
    	this.BMR = BMR;
    	this.BMIResult = BMIResult;
    	this.FatResult = FatResult;
    }
}
