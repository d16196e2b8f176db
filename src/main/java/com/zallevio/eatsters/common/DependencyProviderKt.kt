package com.zallevio.eatsters.common
