package app.harp.statekit
