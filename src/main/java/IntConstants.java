// Shared integer constants.
public class IntConstants {

    /**
     * Every field here is a static final int set to a literal, so each one is a compile-time
     * constant that javac copies into the classes that read it. After changing a value, recompile
     * every class that uses it, or a stale copy of the old number keeps running there. Fields
     * without an access modifier are visible only inside this package.
     */
    static final int GLSL_VER = 6;
    static final int MAX_SHADER_FNAME_LEN = 7;
    static final int PATH_BUF_LEN = 5;
    /**
     * INT_EMPTY through INT_UNIFORM take the consecutive codes 1 to 4, so 0 is not assigned in
     * this group.
     */
    static final int INT_EMPTY = 1;
    static final int INT_VPRT = 2;
    static final int INT_SCR = 3;
    static final int INT_UNIFORM = 4;
    static final int SHADER_COUNT = 11;

    /**
     * RENDER_OVERLAY through RENDER_LINE_W2C are single bits, from 2^0 up to 2^19, and 2^18
     * (262144) has no name of its own. Because each is one bit, they can be ORed into one int mask
     * and tested with (mask & flag) != 0. For example, RENDER_OPAQUE | RENDER_STATIC is 128 + 512
     * = 640, and 640 & RENDER_DYNAMIC is 0.
     */
    static final int RENDER_OVERLAY = 1;
    static final int RENDER_TRANSPARENT = 2;
    static final int RENDER_TEXTURES_TRANSPARENT = 4;
    static final int RENDER_TEXTURES_OPAQUE = 8;
    static final int RENDER_LIGHTMAP = 16;
    static final int RENDER_FINALIZE = 32;
    static final int RENDER_UNDERLAY = 64;
    static final int RENDER_OPAQUE = 128;
    static final int RENDER_DYNAMIC = 256;
    static final int RENDER_STATIC = 512;
    static final int RENDER_SCREENSHOT = 1024;
    static final int RENDER_MAINPASS = 2048;
    static final int RENDER_DEPTHPASS = 4096;
    static final int RENDER_GLOWPASS = 8192;
    static final int RENDER_SWAPPASS = 16384;
    static final int RENDER_SHADOWPASS = 32768;
    static final int RENDER_CUBEMAP = 65536;
    static final int RENDER_OPT_PREPASS_IGNORE = 131072;
    /**
     * RENDER_RENDERPASS, like RENDER_PREPASS below, is 262176, which is 262144 + 32: the unnamed
     * bit 2^18 plus RENDER_FINALIZE.
     */
    static final int RENDER_RENDERPASS = 262176;
    static final int RENDER_LINE_W2C = 524288;
    /**
     * The combined masks here are sums of the single bits above. 4100 = 4096 + 4 (RENDER_DEPTHPASS
     * with RENDER_TEXTURES_TRANSPARENT), 16640 = 16384 + 256 (RENDER_SWAPPASS with
     * RENDER_DYNAMIC), 8256 = 8192 + 64 (RENDER_GLOWPASS with RENDER_UNDERLAY) and 32784 = 32768 +
     * 16 (RENDER_SHADOWPASS with RENDER_LIGHTMAP). A test such as (mask & RENDER_POSTPROCESS) != 0
     * is true when either of its two bits is set.
     */
    static final int RENDER_POSTPROCESS = 4100;
    static final int RENDER_ALLOPAQUE = 16640;
    static final int RENDER_TEXTURES = 8256;
    static final int RENDER_ALLTRANSPARENT = 32784;
    /**
     * 327712 is 262144 + 65536 + 32, so it holds the unnamed bit 2^18, RENDER_CUBEMAP and
     * RENDER_FINALIZE, and it contains every bit of RENDER_RENDERPASS.
     */
    static final int RENDER_SHADOWS = 327712;
    static final int RENDER_PREPASS = 262176;
    /**
     * 16777215 is 2^24 - 1, with the low 24 bits all set, so ANDing any flag above with it leaves
     * that flag unchanged. The highest named single bit, 2^19, lies well inside that range.
     */
    static final int RENDER_ALL = 16777215;

    /**
     * A 4-bit field holds values 0 to 15, and the light type codes that follow use only 0 to 4,
     * with 0 as LIGHT_TYPE_NONE.
     */
    static final int LIGHT_BITS = 4;
    static final int LIGHT_TYPE_NONE = 0;
    static final int LIGHT_TYPE_POINT = 1;
    static final int LIGHT_TYPE_SPOT = 2;
    static final int LIGHT_TYPE_SUN = 3;
    static final int LIGHT_TYPE_TUBE = 4;

    /**
     * DEBUG_VIEW_OFF through DEBUG_VIEW_DIFFUSE run from 0 to 7, while the DEBUG_VIEW_LIGHTING_*
     * codes start again at 0. A view code and a lighting code with the same number can only be
     * told apart by which variable holds them.
     */
    static final int DEBUG_VIEW_OFF = 0;
    static final int DEBUG_VIEW_EPI_SHADOW = 1;
    static final int DEBUG_VIEW_EPI_SPEC = 2;
    static final int DEBUG_VIEW_REFL_SPEC = 3;
    static final int DEBUG_VIEW_WPOS = 4;
    static final int DEBUG_VIEW_NORMAL = 5;
    static final int DEBUG_VIEW_ALBEDO = 6;
    static final int DEBUG_VIEW_DIFFUSE = 7;
    static final int DEBUG_VIEW_LIGHTING_ALL = 0;
    static final int DEBUG_VIEW_LIGHTING_DIFFUSE = 1;
    static final int DEBUG_VIEW_LIGHTING_SPEC = 2;
    /**
     * The selection mode codes start at 1, unlike the bone, shader-texture and shader-texture-mode
     * groups next to them, which each start at 0.
     */
    static final int DEBUG_SELECTION_MODE_ACTOR = 1;
    static final int DEBUG_SELECTION_MODE_LEVEL = 2;
    static final int DEBUG_DRAW_BONES_OFF = 0;
    static final int DEBUG_DRAW_BONES_SKEL = 1;
    static final int DEBUG_DRAW_BONES_BOXES = 2;
    static final int DEBUG_DRAW_BONES_ALL = 3;
    static final int DEBUG_SHADER_TEX_NONE = 0;
    static final int DEBUG_SHADER_TEX_SHADOW_SUN = 1;
    static final int DEBUG_SHADER_TEX_SHADOW_SPOT = 2;
    static final int DEBUG_SHADER_TEX_NORMAL = 3;
    static final int DEBUG_SHADER_TEX_DIFFUSE = 4;
    static final int DEBUG_SHADER_TEX_LIGHTMAP = 5;
    static final int DEBUG_SHADER_TEX_SPRITE = 6;
    static final int DEBUG_SHADER_TEX_ALBEDO = 7;
    static final int DEBUG_SHADER_TEX_ROUGHNESS = 8;
    static final int DEBUG_SHADER_TEX_CUBEMAP = 9;
    static final int DEBUG_SHADER_TEX_MODE_ALL = 0;
    static final int DEBUG_SHADER_TEX_MODE_SINGLE = 1;
    static final int DEBUG_SHADER_TEX_MODE_SHADOW = 2;
    static final int DEBUG_SHADER_TEX_MODE_DYNAMIC = 3;
    static final int DEBUG_SHADER_TEX_MODE_STATIC = 4;
    static final int DEBUG_SHADER_TEX_MODE_ENTITY = 5;
    static final int DEBUG_SHADER_TEX_MODE_WORLD = 6;
    /**
     * Read as RENDER_* bits, 240 = 128 + 64 + 32 + 16 and 320 = 256 + 64. Both include
     * RENDER_UNDERLAY (64), so a mask test against either one is true for any mask that carries
     * that bit.
     */
    static final int RENDER_DYNAMIC_OR_ENTITY = 240;
    static final int RENDER_STATIC_OR_WORLD = 320;
    /**
     * CUBEMAP_POSX through CUBEMAP_NEGY repeat the values 0 to 3 of CUBE_FACE_POS_X through
     * CUBE_FACE_NEG_Y further down, and that later group goes on to 5.
     */
    static final int CUBEMAP_POSX = 0;
    static final int CUBEMAP_NEGX = 1;
    static final int CUBEMAP_POSY = 2;
    static final int CUBEMAP_NEGY = 3;
    /**
     * The six directions are numbered so that each opposite pair is 3 apart: UP 0 and DOWN 3,
     * RIGHT 1 and LEFT 4, FORWARD 2 and BACKWARD 5. So (d + 3) % 6 gives the opposite of d; for
     * example, (2 + 3) % 6 = 5.
     */
    static final int WORLD_UP = 0;
    static final int WORLD_RIGHT = 1;
    static final int WORLD_FORWARD = 2;
    static final int WORLD_DOWN = 3;
    static final int WORLD_LEFT = 4;
    static final int WORLD_BACKWARD = 5;
    static final int WORLD_METRIC_SCALE = 8;
    /**
     * GROUP_COUNT equals the number of group codes, 0 and 1, so it can size an array indexed by
     * GROUP_WORLD and GROUP_ENTITY.
     */
    static final int GROUP_WORLD = 0;
    static final int GROUP_ENTITY = 1;
    static final int GROUP_COUNT = 2;
    static final int OPAQUES = 0;
    static final int MASK = 1;
    static final int TRANSPARENTS = 2;
    static final int GEOMETRY_POINT = 0;
    static final int UNIFORMS_ALIGN = 12;

    /**
     * The buffer binding slots from DYNGLSL_BUFF_PC to DEBUG_TEXT_BINDPOINT take 0 to 12, each
     * distinct and consecutive, so a new slot at 13 extends the run without a collision.
     */
    static final int DYNGLSL_BUFF_PC = 0;
    static final int INSTANCE_BUFFER_BINDPOINT = 1;
    static final int CAMERA_BUFFER_BINDPOINT = 2;
    static final int CONTROL_BUFFER_BINDPOINT = 3;
    static final int ENVIRONMENT_BUFFER_BINDPOINT = 4;
    static final int SHADOW_BINDPOINT = 5;
    static final int POINT_LIGHT_BINDPOINT = 6;
    static final int SPOT_LIGHT_BINDPOINT = 7;
    static final int SKYBOX_CAMERA_BINDPOINT = 8;
    static final int LIGHT_CALCULATE_BINDPOINT = 9;
    static final int ENTITY_VISIBILITY_BINDPOINT = 10;
    static final int ENTITY_AABB_BINDPOINT = 11;
    static final int DEBUG_TEXT_BINDPOINT = 12;


    /**
     * In the ENV_* and RV_* slot blocks, a *_LAST value often sits one past its final named slot.
     * ENV_LAST 16 follows LIGHTMAP_POS 15, ENV_VEC_LAST 20 follows PREV_PROJ_POS 19,
     * RV_BONE_ROT_LAST 30 follows RV_BONE_ROT3_POS 29, and RV_POS_LAST 58 follows RV_MULTICOL_B
     * 57. ENV_STATS_FIRST and ENV_VEC_FIRST both start at 4.
     */
    static final int ENV_STATS_FIRST = 4;
    static final int TIME_POS = 12;

    static final int SCREEN_POS = 13;
    static final int SCREEN_SIZE_POS = 14;

    static final int LIGHTMAP_POS = 15;

    static final int ENV_LAST = 16;

    static final int ENV_VEC_FIRST = 4;
    /**
     * The four PREV_* slots take 16 to 19 in order. PREV_INV_VIEW_POS shares 16 with ENV_LAST, and
     * ENV_VEC_LAST equals ENV_VEC4_FIRST, so one block's end value is the next block's start
     * value.
     */
    static final int PREV_INV_VIEW_POS = 16;
    static final int PREV_VIEW_POS = 17;
    static final int PREV_INV_PROJ_POS = 18;
    static final int PREV_PROJ_POS = 19;
    static final int ENV_VEC_LAST = 20;
    static final int PREV_INV_PROJ_PLANAR_COUNT = 2;

    static final int ENV_VEC4_FIRST = 20;
    static final int FOG_COLOR_POS = 21;
    /**
     * RV_ATTN_POS and RB_ATTN_POS both hold 22. The four slots RV_IT0_POS to RV_IT3_POS take 23 to
     * 26, matching RV_IT_COUNT = 4, so slot n sits at 23 + n; for example, RV_IT2_POS = 25.
     */
    static final int RV_ATTN_POS = 22;
    static final int RV_IT_COUNT = 4;
    static final int RB_ATTN_POS = 22;
    static final int RV_IT0_POS = 23;
    static final int RV_IT1_POS = 24;
    static final int RV_IT2_POS = 25;
    static final int RV_IT3_POS = 26;
    /**
     * ENV_VEC4_LAST is 32, the same value as RV_POS_A, and the RV_BONE_ROT_* values from 26 to 30
     * fall between ENV_VEC4_FIRST and it.
     */
    static final int ENV_VEC4_LAST = 32;

    /**
     * RV_BONE_ROT_FIRST is 26, the same value as RV_IT3_POS, and the three numbered rotation slots
     * follow at 27 to 29.
     */
    static final int RV_BONE_ROT_FIRST = 26;
    static final int RV_BONE_ROT1_POS = 27;
    static final int RV_BONE_ROT2_POS = 28;
    static final int RV_BONE_ROT3_POS = 29;
    static final int RV_BONE_ROT_LAST = 30;

    static final int RV_POS_FIRST = 31;
    static final int RV_POS_A = 32;
    static final int RV_POS_B = 33;
    static final int RV_BITNORM_MAP_A = 34;
    static final int RV_BITNORM_MAP_B = 35;
    static final int RV_VIEW_A = 36;
    static final int RV_VIEW_B = 37;
    /**
     * The glow texture slots are not a plain base plus index. RV_GLOWTEX0_CLIP is 38 and RV_GLOW
     * takes 39, then RV_GLOWTEXn_CLIP for n from 1 to 6 sits at 39 + n, so RV_GLOWTEX4_CLIP is 43.
     */
    static final int RV_GLOWTEX0_CLIP = 38;
    static final int RV_GLOW = 39;
    static final int RV_GLOWTEX1_CLIP = 40;
    static final int RV_GLOWTEX2_CLIP = 41;
    static final int RV_GLOWTEX3_CLIP = 42;
    static final int RV_GLOWTEX4_CLIP = 43;
    static final int RV_GLOWTEX5_CLIP = 44;
    static final int RV_GLOWTEX6_CLIP = 45;
    /**
     * RV_SHCOORDn_PROJ is 46 + n for n from 0 to 9; for example, RV_SHCOORD7_PROJ = 46 + 7 = 53.
     */
    static final int RV_SHCOORD0_PROJ = 46;
    static final int RV_SHCOORD1_PROJ = 47;
    static final int RV_SHCOORD2_PROJ = 48;
    static final int RV_SHCOORD3_PROJ = 49;
    static final int RV_SHCOORD4_PROJ = 50;
    static final int RV_SHCOORD5_PROJ = 51;
    static final int RV_SHCOORD6_PROJ = 52;
    static final int RV_SHCOORD7_PROJ = 53;
    static final int RV_SHCOORD8_PROJ = 54;
    static final int RV_SHCOORD9_PROJ = 55;
    static final int RV_MULTICOL_A = 56;
    static final int RV_MULTICOL_B = 57;
    static final int RV_POS_LAST = 58;

    /**
     * Several TXF_* names share a value: 1, 4, 5, 9, 10, 11, 12, 15, 16, 56 and 62 each appear
     * more than once, and 57 is held by both TXF_COUNT and TXF_CUSTOM. In Java, two constants with
     * equal values cannot both be case labels of one switch. Code that compares a value against
     * them also cannot tell which name was meant.
     */
    static final int TXF_MATERIAL = 1;
    static final int TXF_SHADOWMAP0 = 1;
    static final int TXF_SHADOWMAP = 1;
    static final int TXF_SHADOWTEST0 = 2;
    static final int TXF_SHADOWTEST1 = 3;
    static final int TXF_DEPTHSTENCIL0 = 4;
    static final int TXF_ENV_MATERIAL = 4;
    static final int TXF_SHCOORD0 = 5;
    static final int TXF_VELOCITY = 5;
    static final int TXF_DIFFUSE = 6;
    static final int TXF_SPRITEDEPTH = 7;
    static final int TXF_SHCOORDG = 8;
    static final int TXF_SHCOORDR = 9;
    static final int TXF_LIGHTMAP_NORMAL = 9;
    static final int TXF_SHCOORDB = 10;
    static final int TXF_LIGHTMAP_DIRECT = 10;
    static final int TXF_DEPTHSTENCIL = 11;
    static final int TXF_GBUF_NORMAL = 11;
    static final int TXF_SHADOWSOFT = 12;
    static final int TXF_GBUF_ALBEDO = 12;
    static final int TXF_GBUF_SPECULAR = 13;
    static final int TXF_GBUF_EMISSION = 14;
    static final int TXF_GBUF_DEPTHSTENCIL = 15;
    static final int TXF_SMAA_DEPTHSTENCIL = 15;
    static final int TXF_SCREEN_RT = 16;
    static final int TXF_SMAA_EDGE = 16;
    static final int TXF_SMAA_BLEND = 17;
    static final int TXF_EXPOSURE_COLOR = 18;
    static final int TXF_EXPOSURE_LOG_COLOR = 19;
    static final int TXF_FOGCOLOR = 20;
    static final int TXF_COL = 21;
    static final int TXF_FOGDEPTH = 22;
    static final int TXF_DOF_COLOR = 23;
    static final int TXF_DUMMY_OPAQUE = 24;
    static final int TXF_DUMMY_TRANSPARENT = 25;
    static final int TXF_DUMMY_LIGHTMAP = 26;
    /**
     * TXF_GLOW_BEGIN at 27 and TXF_GLOW1 to TXF_GLOW7 at 28 to 34 form eight consecutive values,
     * so glow texture n is TXF_GLOW_BEGIN + n for n from 0 to 7.
     */
    static final int TXF_GLOW_BEGIN = 27;
    static final int TXF_GLOW1 = 28;
    static final int TXF_GLOW2 = 29;
    static final int TXF_GLOW3 = 30;
    static final int TXF_GLOW4 = 31;
    static final int TXF_GLOW5 = 32;
    static final int TXF_GLOW6 = 33;
    static final int TXF_GLOW7 = 34;
    /**
     * TXF_SHADOWn is 34 + n for n from 1 to 15, ending at 49 just below TXF_LIGHTMAP_NUM; for
     * example, TXF_SHADOW10 = 34 + 10 = 44.
     */
    static final int TXF_SHADOW1 = 35;
    static final int TXF_SHADOW2 = 36;
    static final int TXF_SHADOW3 = 37;
    static final int TXF_SHADOW4 = 38;
    static final int TXF_SHADOW5 = 39;
    static final int TXF_SHADOW6 = 40;
    static final int TXF_SHADOW7 = 41;
    static final int TXF_SHADOW8 = 42;
    static final int TXF_SHADOW9 = 43;
    static final int TXF_SHADOW10 = 44;
    static final int TXF_SHADOW11 = 45;
    static final int TXF_SHADOW12 = 46;
    static final int TXF_SHADOW13 = 47;
    static final int TXF_SHADOW14 = 48;
    static final int TXF_SHADOW15 = 49;
    static final int TXF_LIGHTMAP_NUM = 50;
    static final int TXF_PARTICLE_OPAQUE = 51;
    static final int TXF_PARTICLE_TRANSPARENT = 52;
    static final int TXF_POST1 = 53;
    static final int TXF_LUT = 54;
    static final int TXF_GLOW_STATS = 55;
    /**
     * TXF_ENV and TXF_CUSTOM0 share 56. An array of length TXF_COUNT (57) has indices 0 to 56, so
     * TXF_CUSTOM and every TXF_CUSTOM* name from 57 up to TXF_LAST = 62 lie outside it.
     */
    static final int TXF_ENV = 56;
    static final int TXF_CUSTOM0 = 56;
    static final int TXF_COUNT = 57;
    static final int TXF_CUSTOM = 57;
    /**
     * TXF_CUSTOM7 to TXF_CUSTOM3 run in descending name order from 58 to 62, so TXF_CUSTOMk is 65
     * - k for k from 3 to 7. TXF_7 and TXF_LAST also hold 62.
     */
    static final int TXF_CUSTOM7 = 58;
    static final int TXF_CUSTOM6 = 59;
    static final int TXF_CUSTOM5 = 60;
    static final int TXF_CUSTOM4 = 61;
    static final int TXF_CUSTOM3 = 62;
    static final int TXF_7 = 62;
    static final int TXF_LAST = 62;

    /**
     * The PP_* codes 0 to 7 are consecutive, and PP_DOF_SCALE further down is 8, the next value
     * after PP_NORMALVEL.
     */
    static final int PP_DIFFUSE = 0;
    static final int PP_LIGHT = 1;
    static final int PP_SHADOW = 2;
    static final int PP_POSITION = 3;
    static final int PP_VELOCITY = 4;
    static final int PP_MATERIAL = 5;
    static final int PP_SSO = 6;
    static final int PP_NORMALVEL = 7;

    static final int PARTICLE_DEPTHSTENCIL = 16;
    static final int PARTICLE_OUTPUT = 17;

    /**
     * The PARTICLE_CLIP_* values are not in numeric order with their lines. The three *_SIZE
     * entries here take 29 to 31, then PARTICLE_CLIP_PARTICLE_BUFFERS_SIZE takes 8, and the buffer
     * entries take 9 to 15, 18 and 19.
     */
    static final int PARTICLE_CLIP_STAGE_BUFFERS_SIZE = 29;
    static final int PARTICLE_CLIP_LAST_TICK_BUFFERS_SIZE = 30;
    static final int PARTICLE_CLIP_ENVINFO_BUFFERS_SIZE = 31;

    static final int PARTICLE_CLIP_PARTICLE_BUFFERS_SIZE = 8;

    static final int PARTICLE_CLIP_INDIRECT_BUFFERS = 9;
    static final int PARTICLE_CLIP_BACK_PARTICLE_BUFFERS = 10;
    static final int PARTICLE_CLIP_BACK_DYNAMICS_BUFFERS = 11;
    static final int PARTICLE_CLIP_BACK_KEYFRAMES_BUFFERS = 12;
    static final int PARTICLE_CLIP_LAST_KEYFRAMES_BUFFERS = 13;
    static final int PARTICLE_CLIP_KEYFRAMES_BUFFERS = 14;
    static final int PARTICLE_CLIP_FRAMES_BUFFERS = 15;
    static final int PARTICLE_CLIP_INFO_BUFFERS = 18;
    static final int PARTICLE_CLIP_INFO_BUFFERS_SIZE = 19;

    /**
     * The PARTICLE_* buffer slots run from 0 to 10. PARTICLE_ACTOR_COLLISION_COUNT and
     * PARTICLE_BONE_COLLISION_COUNT reuse 8 and 9, the values of PARTICLE_INDIRECT_BUFFERS and
     * PARTICLE_ENVINFO_BUFFERS.
     */
    static final int PARTICLE_START_CLIP_BUFFERS = 0;
    static final int PARTICLE_DYNAMICS_CONTROLLERS_BUFFERS = 1;
    static final int PARTICLE_ATTACH_POINT_BUFFER = 2;
    static final int PARTICLE_SHAPE_FRAME_INDEX_BUFFER = 3;
    static final int PARTICLE_DYNAMICS_FRAME_INDEX_BUFFER = 4;
    static final int PARTICLE_RESET_RANGES_BUFFERS = 5;
    static final int PARTICLE_DEAD_RANGES_BUFFERS = 6;
    static final int PARTICLE_STAGE_BUFFERS = 7;
    static final int PARTICLE_INDIRECT_BUFFERS = 8;
    static final int PARTICLE_ENVINFO_BUFFERS = 9;
    static final int PARTICLE_DYNAMICS_BUFFERS = 10;
    static final int PARTICLE_ACTOR_COLLISION_COUNT = 8;
    static final int PARTICLE_BONE_COLLISION_COUNT = 9;

    /**
     * Several of these values are shared with other names. 18 is also INSTANCE_BUFFER and
     * PARTICLE_CLIP_INFO_BUFFERS, and 19 is also INSTANCE_BUFFER_SIZE and
     * PARTICLE_CLIP_INFO_BUFFERS_SIZE, so a value alone does not identify which of these names it
     * came from.
     */
    static final int PARTICLE_VELOCITY_OUTPUT = 18;
    static final int PARTICLE_RANDOM_NORMALRAND = 19;
    static final int PARTICLE_GLOW = 20;
    static final int AABB_POINT = 21;
    static final int PARTICLE_AABB = 22;
    static final int PARTICLE_AABB_TEX_SIZE = 23;

    static final int INSTANCE_BUFFER = 18;
    static final int INSTANCE_BUFFER_SIZE = 19;

    /**
     * UNIFORM_MODELMATRIX through UNIFORM_EXTRA cover 0 to 27 with no gap or repeat, giving 28
     * indexed slots, and a new entry at 28 keeps the run unbroken.
     */
    static final int UNIFORM_MODELMATRIX = 0;
    static final int UNIFORM_INVERSE_MODELMATRIX = 1;
    static final int UNIFORM_COLOR = 2;
    static final int UNIFORM_METALLIC = 3;
    static final int UNIFORM_ROUGHNESS = 4;
    static final int UNIFORM_ALBEDO = 5;
    static final int UNIFORM_SPECULAR = 6;
    static final int UNIFORM_EMISSION = 7;
    static final int UNIFORM_BLENDING = 8;
    static final int UNIFORM_REFLECTIVITY = 9;
    static final int UNIFORM_GLOW = 10;
    static final int UNIFORM_GLOW_BOOST = 11;
    static final int UNIFORM_TIME = 12;
    static final int UNIFORM_CUSTOM0 = 13;
    static final int UNIFORM_CUSTOM3 = 14;
    static final int UNIFORM_LIGHTMAP_RANGES = 15;
    static final int UNIFORM_UV_XFORMS = 16;
    static final int UNIFORM_UV_XFORMS_ENV = 17;
    static final int UNIFORM_TEXTURES_FIRST = 18;
    static final int UNIFORM_CUSTOM = 19;
    static final int UNIFORM_CUSTOM_ENV = 20;
    static final int UNIFORM_LIGHTMAP = 21;
    static final int UNIFORM_LIGHTMAP_ENV = 22;
    static final int UNIFORM_ATTRIBS_TEXTURES = 23;
    static final int UNIFORM_SPRITE = 24;
    static final int UNIFORM_SPRITE_SMOOTH = 25;
    static final int UNIFORM_ALT_COLOR = 26;
    static final int UNIFORM_EXTRA = 27;
    /**
     * UXF_PLANAR to UXF_3D are 0 to 5, and UXF_LAST_TYPE repeats 5, the highest type. UXF_MASK is
     * 7, binary 111, so x & UXF_MASK keeps three bits (values 0 to 7), which is enough for every
     * type code. Shifting by UXF_MASK_SHIFT moves a code to bits 6 to 8; for example, 5 << 6 =
     * 320.
     */
    static final int UXF_PLANAR = 0;
    static final int UXF_CUBE = 1;
    static final int UXF_SHADOW = 2;
    static final int UXF_FX = 3;
    static final int UXF_2D_ARRAY = 4;
    static final int UXF_3D = 5;
    static final int UXF_MASK_SHIFT = 6;
    static final int UXF_LAST_TYPE = 5;
    static final int UXF_MASK = 7;
    static final int RT_VEL = 5;
    static final int SCR0_TEX = 6;
    static final int VIEW_NORMAL_TEX = 7;
    /**
     * The six shader stage codes 0 to 5 are consecutive, so SHADER_STAGE_COUNT = 6 can size an
     * array indexed by stage.
     */
    static final int SHADER_VERTEX = 0;
    static final int SHADER_TESS_CONTROL = 1;
    static final int SHADER_TESS_EVAL = 2;
    static final int SHADER_GEOMETRY = 3;
    static final int SHADER_FRAGMENT = 4;
    static final int SHADER_COMPUTE = 5;
    static final int SHADER_STAGE_COUNT = 6;
    static final int VAO_VERT = 0;
    static final int VAO_NORMAL = 1;
    static final int VAO_BI_GLOW = 2;
    static final int VAO_TANGENT = 3;
    static final int VAO_UVC = 4;
    static final int VAO_BONE_INDEX = 5;
    static final int VAO_BONE_WEIGHT = 6;
    static final int VAO_MULTICOLOR = 7;
    /**
     * BLEND_COUNT, TEXFMT_COUNT and CAP_COUNT each equal the number of codes before them in their
     * group (6, 9 and 17). Each can therefore size a lookup array indexed by those codes. A new
     * code must go below the count, and the count must then rise by one.
     */
    static final int BLEND_NONE = 0;
    static final int BLEND_ALPHA = 1;
    static final int BLEND_ADD = 2;
    static final int BLEND_MULTIPLY = 3;
    static final int BLEND_PREMULTIPLIED = 4;
    static final int BLEND_SCREEN = 5;
    static final int BLEND_COUNT = 6;
    static final int TEXFMT_RGBA8 = 0;
    static final int TEXFMT_RGBA16F = 1;
    static final int TEXFMT_RGBA32F = 2;
    static final int TEXFMT_R8 = 3;
    static final int TEXFMT_R16F = 4;
    static final int TEXFMT_R32F = 5;
    static final int TEXFMT_RG16F = 6;
    static final int TEXFMT_DEPTH24 = 7;
    static final int TEXFMT_DEPTH32F = 8;
    static final int TEXFMT_COUNT = 9;
    static final int CAP_BLEND = 0;
    static final int CAP_DEPTH_TEST = 1;
    static final int CAP_DEPTH_WRITE = 2;
    static final int CAP_STENCIL_TEST = 3;
    static final int CAP_CULL_FACE = 4;
    static final int CAP_SCISSOR_TEST = 5;
    static final int CAP_POLYGON_OFFSET = 6;
    static final int CAP_MULTISAMPLE = 7;
    static final int CAP_ALPHA_TO_COVERAGE = 8;
    static final int CAP_COLOR_WRITE_R = 9;
    static final int CAP_COLOR_WRITE_G = 10;
    static final int CAP_COLOR_WRITE_B = 11;
    static final int CAP_COLOR_WRITE_A = 12;
    static final int CAP_CLIP_PLANE0 = 13;
    static final int CAP_CLIP_PLANE1 = 14;
    static final int CAP_DEPTH_CLAMP = 15;
    static final int CAP_SRGB = 16;
    static final int CAP_COUNT = 17;
    /**
     * AABB_UNIFORM_COUNT is 14, the number of entries 0 to 13 before it, yet the sequence
     * continues to AABB_UNIFORM_THREADS = 19. An array of length AABB_UNIFORM_COUNT therefore has
     * no slot for the entries from 15 to 19.
     */
    static final int AABB_UNIFORM_MIN = 0;
    static final int AABB_UNIFORM_MAX = 1;
    static final int AABB_UNIFORM_EXCLUDE = 2;
    static final int AABB_UNIFORM_VIEW = 3;
    static final int AABB_UNIFORM_SIZE = 4;
    static final int AABB_UNIFORM_CULLDEPTH = 5;
    static final int AABB_UNIFORM_RANDSIZE = 6;
    static final int AABB_UNIFORM_INDIRECT = 7;
    static final int AABB_UNIFORM_OFFSET = 8;
    static final int AABB_UNIFORM_GLOW = 9;
    static final int AABB_UNIFORM_FLAGS = 10;
    static final int AABB_UNIFORM_PARTSIZE = 11;
    static final int AABB_UNIFORM_ROWIDX = 12;
    static final int AABB_UNIFORM_FRAMEIDX = 13;
    static final int AABB_UNIFORM_COUNT = 14;
    static final int AABB_UNIFORM_MODELMAT = 15;
    static final int AABB_UNIFORM_OFFSET_SHIFT = 16;
    static final int AABB_UNIFORM_LOFI_INDIRECT = 17;
    static final int AABB_UNIFORM_LIMIT = 18;
    static final int AABB_UNIFORM_THREADS = 19;
    static final int PASS_FORWARD = 0;
    static final int PASS_DEFERRED = 1;
    static final int FACE_FRONT = 0;
    static final int FACE_BACK = 1;
    /**
     * TONEMAP_COUNT and AA_COUNT are each 6, following codes 0 to 5 of their groups. The QUALITY_*
     * levels rise from 0 to 4, so a larger value compares as a higher level.
     */
    static final int TONEMAP_NONE = 0;
    static final int TONEMAP_REINHARD = 1;
    static final int TONEMAP_FILMIC = 2;
    static final int TONEMAP_ACES = 3;
    static final int TONEMAP_UNCHARTED = 4;
    static final int TONEMAP_LOTTES = 5;
    static final int TONEMAP_COUNT = 6;
    static final int AA_NONE = 0;
    static final int AA_FXAA = 1;
    static final int AA_SMAA_LOW = 2;
    static final int AA_SMAA_MEDIUM = 3;
    static final int AA_SMAA_HIGH = 4;
    static final int AA_TAA = 5;
    static final int AA_COUNT = 6;
    static final int QUALITY_OFF = 0;
    static final int QUALITY_LOW = 1;
    static final int QUALITY_MEDIUM = 2;
    static final int QUALITY_HIGH = 3;
    static final int QUALITY_ULTRA = 4;
    static final int PROJECTION_PERSPECTIVE = 0;
    static final int PROJECTION_ORTHO = 1;
    static final int CUBE_FACE_POS_X = 0;
    static final int CUBE_FACE_NEG_X = 1;
    static final int CUBE_FACE_POS_Y = 2;
    static final int CUBE_FACE_NEG_Y = 3;
    static final int CUBE_FACE_POS_Z = 4;
    static final int CUBE_FACE_NEG_Z = 5;

    /**
     * The RT_*, GBUF_* and following fields up to PP_DOF_SCALE are public, unlike the
     * package-private fields elsewhere in the class, so code outside the package can read them.
     * RT_MAT and RT_MAT1 share 3, as do GBUF_POS, GBUF_NORMAL, GBUF_GLOW and GBUF_PACKED_BUFFER.
     */
    public static final int RT_MAT = 3;
    public static final int RT_MAT1 = 3;
    public static final int RT_MAT2 = 4;
    public static final int GBUF_POS = 3;
    public static final int GBUF_EPI = 2;
    public static final int GBUF_DIFFUSE = 0;
    public static final int GBUF_NORMAL = 3;
    public static final int GBUF_GLOW = 3;
    public static final int GBUF_PACKED_BUFFER = 3;
    public static final int GBUF_STENCIL0 = 15;
    public static final int GBUF_MUL = 2;
    public static final int GBUF_MRT_CHANNELS = 2;
    public static final int DTN_BUF_COUNT = 2;

    /**
     * VEL_MASK = 1 keeps a single bit when ANDed, and 1 << VEL_SHIFT is 64.
     */
    public static final int VEL_MASK = 1;
    public static final int VEL_SHIFT = 6;
    public static final int HMAT_SHCOORD_MAGNITUDE = 16;
    public static final int LIGHTMAP_SAMPLE_DIRS = 12;
    public static final int LIGHTFLUX_UINTS = 2;
    public static final int LIGHTFLUX_SIGN_MUL = 1;
    public static final int BAS__BONECONST = 4;
    public static final int BAS__BONESCALE = 5;
    public static final int PP_DOF_SCALE = 8;

    /**
     * The depth and frustum codes run from 0 to 11 without repeats, while the DEVIATION_* codes
     * start again at 1.
     */
    static final int DEPTH_LINEAR = 0;
    static final int DEPTH_BACKWARD_INF = 1;
    static final int DEPTH_LOG = 2;
    static final int DEPTH_BIPARABOLOID = 3;
    static final int DEPTH_LINEAR_INV = 4;
    static final int DEPTH_FORWARD_INF = 5;
    static final int FRUSTUM_ASYMMETRIC = 6;
    static final int DEPTH_LINEAR_RANGE = 7;
    static final int FRUSTUM_BLEND = 8;
    static final int FRUSTUM_INSIDE = 9;
    static final int FRUSTUM_BINORM = 10;
    static final int FRUSTUM_NEGXY = 11;
    static final int DEVIATION_VARIANCE = 1;
    static final int DEVIATION_PIXEL_STDEV = 2;
    static final int DEVIATION_DISCARD_SHADING = 3;

    static final int STAGE_CREATE_BUFFERS = 0;
    static final int STAGE_UPDATE_BUFFERS = 1;
    static final int CLEAR_BPT = 0;
    /**
     * The OP_* values are sparse, from 6 to 71 with gaps between them. OP_CMP_LT and OP_CMP_LESS
     * both hold 60, and OP_NOT and OP_NEG both hold 69, so mapping a value back to a name cannot
     * tell either pair apart.
     */
    static final int OP_LOAD = 6;
    static final int OP_STORE = 7;
    static final int OP_ADD = 9;
    static final int OP_SUB = 10;
    static final int OP_MUL = 11;
    static final int OP_DIV = 12;
    static final int OP_JUMP = 25;
    static final int OP_JUMP_IF = 26;
    static final int OP_CALL = 28;
    static final int OP_RETURN = 43;
    static final int OP_PUSH = 44;
    static final int OP_POP = 45;
    static final int OP_DUP = 47;
    static final int OP_SWAP = 51;
    static final int OP_CMP_EQ = 59;
    static final int OP_CMP_LT = 60;
    static final int OP_CMP_LESS = 60;
    static final int OP_NOT = 69;
    static final int OP_NEG = 69;
    static final int OP_AND = 70;
    static final int OP_OR = 71;
    /**
     * Each BLOCK_*_START is followed directly by its _END one higher: 10 and 11, 15 and 16, 27 and
     * 28, 31 and 32. BLOCK_END at 43 has the same value as OP_RETURN.
     */
    static final int BLOCK_HEADER = 0;
    static final int BLOCK_BODY_START = 10;
    static final int BLOCK_BODY_END = 11;
    static final int BLOCK_INDEX_START = 15;
    static final int BLOCK_INDEX_END = 16;
    static final int BLOCK_DATA_START = 27;
    static final int BLOCK_DATA_END = 28;
    static final int BLOCK_EXTRA_START = 31;
    static final int BLOCK_EXTRA_END = 32;
    static final int BLOCK_END = 43;
    /**
     * PRIORITY_LOWEST to PRIORITY_HIGHEST rise from 0 to 4, so a larger value is a higher
     * priority, and PRIORITY_COUNT = 5 is the number of levels.
     */
    static final int PRIORITY_LOWEST = 0;
    static final int PRIORITY_LOW = 1;
    static final int PRIORITY_NORMAL = 2;
    static final int PRIORITY_HIGH = 3;
    static final int PRIORITY_HIGHEST = 4;
    static final int PRIORITY_COUNT = 5;
    static final int ALIGN_LEFT = 0;
    static final int ALIGN_CENTER = 1;
    static final int ALIGN_RIGHT = 2;
    /**
     * CLEAR_BPT is 0, with its three levels at 1 to 3 after it. CREATE_BPT_LVL4 to CREATE_BPT_LVL1
     * run backward from 4 to 7, so CREATE_BPT_LVLk is 8 - k; for example, CREATE_BPT_LVL3 = 5.
     */
    static final int CLEAR_BPT_LVL1 = 1;
    static final int CLEAR_BPT_LVL2 = 2;
    static final int CLEAR_BPT_LVL3 = 3;
    static final int CREATE_BPT_LVL4 = 4;
    static final int CREATE_BPT_LVL3 = 5;
    static final int CREATE_BPT_LVL2 = 6;
    static final int CREATE_BPT_LVL1 = 7;
    /**
     * From SRC0_BPT on, each name gets a block of four values: the base, then _LVL1 to _LVL3 at
     * base + 1 to base + 3. The bases step by 4 from 8: SRC0 8, SRC1 12, DST0 16, VB0 20, IB0 24,
     * and so on up to VISIBILITY 44.
     */
    static final int SRC0_BPT = 8;
    static final int SRC0_BPT_LVL1 = 9;
    static final int SRC0_BPT_LVL2 = 10;
    static final int SRC0_BPT_LVL3 = 11;
    static final int SRC1_BPT = 12;
    static final int SRC1_BPT_LVL1 = 13;
    static final int SRC1_BPT_LVL2 = 14;
    static final int SRC1_BPT_LVL3 = 15;
    static final int DST0_BPT = 16;
    static final int DST0_BPT_LVL1 = 17;
    static final int DST0_BPT_LVL2 = 18;
    static final int DST0_BPT_LVL3 = 19;
    static final int VB0_BPT = 20;
    static final int VB0_BPT_LVL1 = 21;
    static final int VB0_BPT_LVL2 = 22;
    static final int VB0_BPT_LVL3 = 23;
    /**
     * IBk_BPT is 24 + 4k for k from 0 to 3, so IB2_BPT_LVL3 = 24 + 8 + 3 = 35.
     */
    static final int IB0_BPT = 24;
    static final int IB0_BPT_LVL1 = 25;
    static final int IB0_BPT_LVL2 = 26;
    static final int IB0_BPT_LVL3 = 27;
    static final int IB1_BPT = 28;
    static final int IB1_BPT_LVL1 = 29;
    static final int IB1_BPT_LVL2 = 30;
    static final int IB1_BPT_LVL3 = 31;
    static final int IB2_BPT = 32;
    static final int IB2_BPT_LVL1 = 33;
    static final int IB2_BPT_LVL2 = 34;
    static final int IB2_BPT_LVL3 = 35;
    static final int IB3_BPT = 36;
    static final int IB3_BPT_LVL1 = 37;
    static final int IB3_BPT_LVL2 = 38;
    static final int IB3_BPT_LVL3 = 39;
    static final int INSTANCE_BPT = 40;
    static final int INSTANCE_BPT_LVL1 = 41;
    static final int INSTANCE_BPT_LVL2 = 42;
    static final int INSTANCE_BPT_LVL3 = 43;
    /**
     * VISIBILITY_BPT = 44 is the last base, 4 past INSTANCE_BPT, and VISIBILITY_BPT_LVL1 follows
     * at 45.
     */
    static final int VISIBILITY_BPT = 44;
    static final int VISIBILITY_BPT_LVL1 = 45;
}
