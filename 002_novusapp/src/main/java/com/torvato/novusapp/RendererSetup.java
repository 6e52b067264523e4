package com.torvato.novusapp;

// Created once by the SpriteRenderer constructor and then discarded; it holds nothing.

final class RendererSetup {
}
