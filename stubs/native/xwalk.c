/* Stand-in for the Crosswalk native library (libxwalk): empty, it only has to load. */
