/*
 * Declares an empty package-private class with no fields or methods.
 */
package com.teltario.service.cloudstorage.task;

class TaskStub {
}
