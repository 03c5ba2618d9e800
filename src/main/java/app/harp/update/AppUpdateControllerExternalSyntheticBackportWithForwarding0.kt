package app.harp.update
