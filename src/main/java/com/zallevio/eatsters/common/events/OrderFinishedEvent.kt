/*
 * Field-less marker class, so its type alone carries the signal.
 */
package com.zallevio.eatsters.common.events

class OrderFinishedEvent {}
