/*
 * Immutable event: the count is fixed at construction and only read back through getNumber.
 */
package com.fendanex.godzilla.models;

/**
 * Event with the number of rows checked in a bookmark or history list.
 */
public class CheckItemMessage {
    private int number;

    public CheckItemMessage(int number) {
        this.number = number;
    }

    public int getNumber() {
        return number;
    }
}
