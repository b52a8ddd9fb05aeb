package ru.dalsanor.android.updates

class AndroidUpdateException(message: String) : Exception(message)
