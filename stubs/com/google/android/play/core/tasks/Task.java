/*
 * Stand-in for com.google.android.play.core.tasks.Task (Play Core), which no registry serves:
 * the result of an asynchronous Play Core call.
 */
package com.google.android.play.core.tasks;

public abstract class Task<ResultT> {
    /** The listener hears the result on the main thread, once the task has succeeded. */
    public abstract Task<ResultT> addOnSuccessListener(OnSuccessListener<? super ResultT> listener);
}
