package com.selvovo.commons.core.util;
class Placeholder {}
