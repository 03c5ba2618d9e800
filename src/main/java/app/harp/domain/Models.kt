package app.harp.domain
