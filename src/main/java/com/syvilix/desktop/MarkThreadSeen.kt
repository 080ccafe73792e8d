package com.syvilix.desktop
