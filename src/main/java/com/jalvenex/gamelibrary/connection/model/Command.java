/*
 * Declares an empty class with no fields or methods.
 */
package com.jalvenex.gamelibrary.connection.model;

public class Command {
}
