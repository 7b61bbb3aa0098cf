/*
 * The outcome a load task reports.
 */
package com.dormelio;

public enum TaskResult {
    OK,
    FAILED,
    CANCELLED
}
