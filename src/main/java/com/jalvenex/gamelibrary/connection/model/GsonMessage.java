/*
 * Empty base class that the message and response types here extend.
 */
package com.jalvenex.gamelibrary.connection.model;

public class GsonMessage {
}
