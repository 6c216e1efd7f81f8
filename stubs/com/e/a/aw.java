package com.e.a;

/**
 * Stand-in for the Live SDK's operation class (served by no registry): TaskScheduler only holds a
 * reference to the operation in progress, so the class has no members yet.
 */
public class aw {
}
