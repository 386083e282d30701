/*
 * Defines numeric sport codes as Int constants in the companion of a runtime-retained annotation,
 * so the codes and a marker for code-valued ints share one name. Values run from 0 to 171 and
 * every number in that span is used exactly once, grouped in the source by ranges of ten. Nothing
 * here checks a value against the list, so any Int still passes where this annotation is applied.
 */
package com.pritezo.wearkit.base.model.data

/**
 * Sport type
 */
@Retention(AnnotationRetention.RUNTIME)
annotation class SportType {
    /**
     * These are const val, so each number is inlined into callers at compile time; renumbering one
     * changes stored or compared values only in code recompiled afterwards.
     */
    companion object {

        //0-9
        const val OUTDOOR_RIDE = 0
        /**
         * Running is split by setting: OUTDOOR_RUN 1 and INDOOR_RUN 2 here, with TREADMILL 102 and
         * MARATHON 115 as further separate codes, so grouping all running needs each listed.
         */
        const val OUTDOOR_RUN = 1
        const val INDOOR_RUN = 2
        const val OUTDOOR_WALK = 3
        const val MOUNTAINEERING = 4
        const val BASKETBALL = 5
        const val SWIM = 6
        const val BADMINTON = 7
        const val FOOTBALL = 8
        const val ELLIPTICAL_MACHINE = 9

        //10-19
        const val YOGA = 10
        const val TABLE_TENNIS = 11
        const val ROPE_SKIPPING = 12
        const val ROWING_MACHINE = 13
        const val LAZY_CAR = 14
        const val EXERCISE_BIKE = 15
        const val FREE_TRAINING = 16
        const val TENNIS = 17
        const val BASEBALL = 18
        const val RUGBY = 19

        //20-29
        const val CRICKET = 20
        const val FREE_SPORT = 21
        const val STRENGTH_TRAINING = 22
        /**
         * INDOOR_WALK 23 and INDOOR_RIDE 24 are the indoor counterparts of OUTDOOR_WALK 3 and
         * OUTDOOR_RIDE 0.
         */
        const val INDOOR_WALK = 23
        const val INDOOR_RIDE = 24
        const val DUMBBELL = 25
        const val DANCE = 26
        const val HULA_HOOP = 27
        const val GOLF = 28
        const val LONG_JUMP = 29

        //30-39
        const val SIT_UPS = 30
        const val VOLLEYBALL = 31
        const val PARKOUR = 32
        /**
         * HIKING 33 is its own code, distinct from MOUNTAINEERING 4 and OUTDOOR_WALK 3.
         */
        const val HIKING = 33
        const val HOCKEY = 34
        const val BOATING = 35
        const val HIIT = 36
        const val SOFTBALL = 37
        const val CROSS_COUNTRY = 38
        const val SKIING = 39

        //40-49
        const val WALKING_MACHINE = 40
        const val RELAXATION_ACTIVITIES = 41
        const val CROSS_TRAINING = 42
        const val PILATES = 43
        const val CROSS_FIT = 44
        const val FUNCTIONAL_TRAINING = 45
        const val PHYSICAL_TRAINING = 46
        const val MIXED_AEROBIC = 47
        const val LATIN_DANCE = 48
        const val STREET_DANCE = 49

        //50-59
        const val FREE_FIGHTING = 50
        const val BALLET = 51
        const val AUSTRALIAN_FOOTBALL = 52
        const val BOWLING = 53
        const val SQUASH = 54
        const val CURLING = 55
        const val SNOWBOARDING = 56
        const val FISHING = 57
        const val FRISBEE = 58
        const val ALPINE_SKIING = 59

        //60-71
        const val CORE_TRAINING = 60
        /**
         * The group heading above spans twelve codes, 60 to 71, so the following group begins at
         * 72 rather than 70.
         */
        const val OUTDOOR_SKATING = 61
        const val FITNESS_GAME = 62
        const val AEROBICS = 63
        const val GROUP_GYMNASTICS = 64
        const val BOXING_GYMNASTICS = 65
        const val FENCING = 66
        const val CLIMB_STAIRS = 67
        const val AMERICAN_FOOTBALL = 68
        const val FOAM_SHAFT = 69
        const val PICKLEBALL = 70
        const val BOXING = 71

        //72-81
        const val TAEKWONDO = 72
        const val KARATE = 73
        const val FLEXIBILITY_TRAINING = 74
        const val HANDBALL = 75
        const val HANDCAR = 76
        const val MEDITATION = 77
        const val WRESTLING = 78
        const val STEP_TRAINING = 79
        const val TAI_CHI = 80
        const val GYMNASTICS = 81

        //82-89
        const val TRACK_AND_FIELD = 82
        /**
         * This group holds eight codes, 82 to 89, which realigns the numbering to start the next
         * group at 90.
         */
        const val MARTIAL_ARTS = 83
        const val LEISURE_SPORTS = 84
        const val SNOW_SPORTS = 85
        const val LACROSSE = 86
        const val HORIZONTAL_BAR = 87
        const val PARALLEL_BARS = 88
        const val ROLLER_SKATING = 89

        //90-99
        const val EQUESTRIAN = 92
        /**
         * EQUESTRIAN is declared first in this group but holds 92; the group still covers 90
         * through 99 with each number once.
         */
        const val DARTS = 90
        const val ARCHERY = 91
        const val SHUTTLECOCK = 93
        const val ICE_HOCKEY = 94
        const val WAIST_AND_ABDOMEN_TRAINING = 95
        const val VO2_MAX_TEST = 96
        const val JUDO = 97
        const val TRAMPOLINE = 98
        const val SKATEBOARDING = 99

        //100-109
        const val BALANCE_BIKE = 100
        const val BLADING = 101
        const val TREADMILL = 102
        const val DIVING = 103
        const val SURFING = 104
        const val SNORKELING = 105
        const val PULL_UPS = 106
        const val PUSH_UPS = 107
        const val PLANKING = 108
        const val ROCK_CLIMBING = 109

        //110-119
        const val HIGH_JUMP = 110
        const val BUNGEE_JUMPING = 111
        const val NATIONAL_DANCE = 112
        const val HUNTING = 113
        const val SHOOTING = 114
        const val MARATHON = 115
        const val SPINNING = 116
        /**
         * SWIM_IN_POOL 117 and SWIM_OPEN_WEATHER 118 are separate from the plain SWIM code 6.
         */
        const val SWIM_IN_POOL = 117
        const val SWIM_OPEN_WEATHER = 118
        const val BALLROOM_DANCE = 119

        //120-129
        const val ZUMBA = 120
        const val JAZZ = 121
        const val STEPPER = 122
        const val CLIMBING_MACHINE = 123
        const val CROQUET = 124
        const val WATER_POLO = 125
        const val WALL_BALL = 126
        const val BILLIARDS = 127
        const val SEPAKTAKRAW = 128
        const val STRETCHING = 129

        //130-139
        const val FLOOR_EXERCISE = 130
        const val BARBELL = 131
        const val WEIGHTLIFTING = 132
        const val HARD_DRAWN = 133
        const val BOBBY_JUMP = 134
        const val JUMPING_JACK = 135
        const val UPPER_LIMB_TRAINING = 136
        const val LOWER_LIMB_TRAINING = 137
        const val BACK_TRAINING = 138
        const val ATV = 139

        //140-149
        const val PARAGLIDER = 140
        const val FLYING_KITES = 141
        const val TUG_OF_WAR = 142
        const val TRIATHLON = 143
        const val SNOWMOBILE = 144
        const val BOBSLEIGH = 145
        const val SLED = 146
        const val SKI_BOARD = 147
        /**
         * Skiing appears under several codes: SKIING 39, ALPINE_SKIING 59, CROSS_COUNTRY 38 and
         * this one at 148.
         */
        const val CROSS_COUNTRY_SKIING = 148
        const val INDOOR_SKATING = 149

        //150-159
        const val KABADDI = 150
        const val MUAY_THAI = 151
        const val KICKBOXING = 152
        const val RACING_CAR = 153
        const val INDOOR_FITNESS = 154
        const val OUTDOOR_FOOTBALL = 155
        const val BELLY_DANCE = 156
        const val SQUARE_DANCE = 157
        const val BICEPS = 158
        const val TRICEPS = 159

        //160-169
        const val CHEST_WORKOUT = 160
        const val SHOULDER_WORKOUT = 161
        /**
         * The extra spaces before these values have no effect on the constants.
         */
        const val LEGS_WORKOUT =  162
        const val SQUATS =  163
        const val HIGH_KNEES =  164
        const val LUNGES =  165
        const val DODGEBALL =  166
        const val BEACH_VOLLEYBALL =  167
        const val SUMO =  168
        const val SAILING =  169

        //170-179
        const val KAYAKING =  170
        /**
         * ROWING 171 is the highest code and differs from ROWING_MACHINE 13; the 170-179 heading
         * has only 170 and 171 defined, so a new sport would take 172.
         */
        const val ROWING =  171
    }
}
