package com.zallevio.eatsters.server

/** Seconds the server's clock runs ahead of this machine's (advanceClock calls add up in one JVM). */
fun BackendServer.lead(): Long = now() - System.currentTimeMillis() / 1000

/** Sets the server's clock to this machine's time plus [seconds]. */
fun BackendServer.setLead(seconds: Long) = advanceClock(seconds - lead())
