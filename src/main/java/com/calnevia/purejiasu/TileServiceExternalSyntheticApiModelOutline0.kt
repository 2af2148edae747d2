package com.calnevia.purejiasu
