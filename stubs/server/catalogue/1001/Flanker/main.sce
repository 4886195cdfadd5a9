trial congruent
trial incongruent
