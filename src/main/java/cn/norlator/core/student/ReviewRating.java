/*
 * The three answers a student can give when reviewing a card.
 */
package cn.norlator.core.student;

public enum ReviewRating { AGAIN, UNCERTAIN, MASTERED }
